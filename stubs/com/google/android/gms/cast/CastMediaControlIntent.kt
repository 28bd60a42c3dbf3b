// Stand-in for Google Play services' Cast framework: the media route
// category that marks a route as a Cast receiver running the given receiver app.
package com.google.android.gms.cast

object CastMediaControlIntent {
    const val DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845"

    fun categoryForCast(applicationId: String) = "com.google.android.gms.cast.CATEGORY_CAST/$applicationId"
}
