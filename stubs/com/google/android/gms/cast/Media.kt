// Stand-in for Google Play services' Cast framework: the media descriptions
// a sender hands the receiver, and the receiver's player status.
package com.google.android.gms.cast

import com.google.android.gms.common.images.WebImage

class CastDevice(val friendlyName: String)

class MediaMetadata(val mediaType: Int) {
    /**
     * Strings and images are stored but cannot be read back here; the Cast SDK's MediaMetadata
     * returns them through getString and getImages.
     */
    private val strings = mutableMapOf<String, String>()
    private val images = mutableListOf<WebImage>()

    fun putString(key: String, value: String) {
        strings[key] = value
    }

    fun addImage(image: WebImage) {
        images += image
    }

    companion object {
        const val MEDIA_TYPE_MOVIE = 1
        const val MEDIA_TYPE_TV_SHOW = 2
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
        const val KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE"
    }
}

class MediaTrack(val id: Long, val type: Int, val subtype: Int, val contentId: String?, val contentType: String?, val name: String?, val language: String?) {
    class Builder(private val id: Long, private val type: Int) {
        private var subtype = 0
        private var contentId: String? = null
        private var contentType: String? = null
        private var name: String? = null
        private var language: String? = null

        fun setSubtype(value: Int) = apply { subtype = value }
        fun setContentId(value: String) = apply { contentId = value }
        fun setContentType(value: String) = apply { contentType = value }
        fun setName(value: String) = apply { name = value }
        fun setLanguage(value: String) = apply { language = value }
        fun build() = MediaTrack(id, type, subtype, contentId, contentType, name, language)
    }

    companion object {
        const val TYPE_TEXT = 1
        const val SUBTYPE_SUBTITLES = 1
    }
}

class TextTrackStyle {
    var scale = 1.0f
        private set
    /**
     * Only scale can be read back here; the colors and the window and edge types are stored
     * unread, while the Cast SDK's TextTrackStyle has a getter for each.
     */
    private var colors = IntArray(4)
    private var kinds = IntArray(2)

    fun setFontScale(value: Float) { scale = value }
    fun setForegroundColor(value: Int) { colors[0] = value }
    fun setBackgroundColor(value: Int) { colors[1] = value }
    fun setWindowColor(value: Int) { colors[2] = value }
    fun setEdgeColor(value: Int) { colors[3] = value }
    fun setWindowType(value: Int) { kinds[0] = value }
    fun setEdgeType(value: Int) { kinds[1] = value }

    companion object {
        const val WINDOW_TYPE_NONE = 0
        const val EDGE_TYPE_OUTLINE = 1
    }
}

class MediaInfo(
    val contentId: String,
    val streamType: Int,
    val contentType: String?,
    val metadata: MediaMetadata?,
    val mediaTracks: List<MediaTrack>,
    val textTrackStyle: TextTrackStyle?,
    val streamDuration: Long,
) {
    class Builder(private val contentId: String) {
        private var streamType = STREAM_TYPE_BUFFERED
        private var contentType: String? = null
        private var metadata: MediaMetadata? = null
        private var tracks = emptyList<MediaTrack>()
        private var style: TextTrackStyle? = null
        private var duration = 0L
        /**
         * The HLS formats set below stay in this builder and build drops them, unlike the Cast
         * SDK, whose MediaInfo returns them.
         */
        private val hls = arrayOfNulls<String>(2)

        fun setStreamType(value: Int) = apply { streamType = value }
        fun setContentType(value: String) = apply { contentType = value }
        fun setMetadata(value: MediaMetadata) = apply { metadata = value }
        fun setMediaTracks(value: List<MediaTrack>) = apply { tracks = value }
        fun setTextTrackStyle(value: TextTrackStyle) = apply { style = value }
        fun setStreamDuration(value: Long) = apply { duration = value }
        fun setHlsSegmentFormat(value: String) = apply { hls[0] = value }
        fun setHlsVideoSegmentFormat(value: String) = apply { hls[1] = value }
        fun build() = MediaInfo(contentId, streamType, contentType, metadata, tracks, style, duration)
    }

    companion object {
        const val STREAM_TYPE_BUFFERED = 1
    }
}

class MediaLoadRequestData(val mediaInfo: MediaInfo?, val autoplay: Boolean, val currentTime: Long, val activeTrackIds: LongArray?) {
    class Builder {
        private var info: MediaInfo? = null
        private var autoplay = true
        private var time = 0L
        private var tracks: LongArray? = null

        fun setMediaInfo(value: MediaInfo) = apply { info = value }
        fun setAutoplay(value: Boolean) = apply { autoplay = value }
        fun setCurrentTime(value: Long) = apply { time = value }
        fun setActiveTrackIds(value: LongArray) = apply { tracks = value }
        fun build() = MediaLoadRequestData(info, autoplay, time, tracks)
    }
}

class MediaSeekOptions(val position: Long) {
    class Builder {
        private var position = 0L

        fun setPosition(value: Long) = apply { position = value }
        fun build() = MediaSeekOptions(position)
    }
}

class MediaStatus(val playerState: Int, val idleReason: Int) {
    companion object {
        const val PLAYER_STATE_UNKNOWN = 0
        const val PLAYER_STATE_IDLE = 1
        const val PLAYER_STATE_PLAYING = 2
        const val PLAYER_STATE_PAUSED = 3
        const val PLAYER_STATE_BUFFERING = 4
        const val PLAYER_STATE_LOADING = 5
        const val IDLE_REASON_NONE = 0
        const val IDLE_REASON_FINISHED = 1
        const val IDLE_REASON_CANCELED = 2
        const val IDLE_REASON_ERROR = 4
    }
}
