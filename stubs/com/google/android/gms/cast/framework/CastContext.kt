// Stand-in for Google Play services' Cast framework. The shared context
// owns the session manager and adds to the real androidx MediaRouter a provider for the Cast
// receivers named in the system property cast.receivers (comma-separated).
package com.google.android.gms.cast.framework

import android.content.Context
import androidx.mediarouter.media.MediaRouter

class CastContext private constructor(private val app: Context) {
    val sessionManager = SessionManager(app)

    companion object {
        private var shared: CastContext? = null

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext =
            // One per application (the app process has one).
            shared?.takeIf { it.app === context.applicationContext } ?: CastContext(context.applicationContext).also {
                shared = it
                val names = (System.getProperty("cast.receivers") ?: "Living Room TV")
                    .split(',').map { name -> name.trim() }.filter { name -> name.isNotEmpty() }
                MediaRouter.getInstance(context).addProvider(ReceiverProvider(context.applicationContext, names, it.sessionManager))
            }
    }
}
