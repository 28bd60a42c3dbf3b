// Stand-in for Google Play services' Cast framework: the current Cast
// session and the listeners that hear it start and end.
package com.google.android.gms.cast.framework

import android.content.Context
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice

interface SessionManagerListener<T> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, error: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, error: Int)
    fun onSessionSuspended(session: T, reason: Int)
}

class SessionManager internal constructor(private val context: Context) {
    private val listeners = mutableListOf<SessionManagerListener<CastSession>>()
    private var routeId: String? = null
    private var count = 0

    var currentCastSession: CastSession? = null
        private set

    @Suppress("UNCHECKED_CAST")
    fun <T> addSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        if (type == CastSession::class.java) listeners += listener as SessionManagerListener<CastSession>
    }

    /**
     * The type argument is ignored here, and the listener is removed whatever type it was
     * registered with.
     */
    fun <T> removeSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        listeners.removeAll { it === listener }
    }

    internal fun start(routeId: String, name: String) {
        end(selectDefault = false)
        val session = CastSession(CastDevice(name))
        listeners.toList().forEach { it.onSessionStarting(session) }
        this.routeId = routeId
        currentCastSession = session
        val id = "session-${++count}"
        listeners.toList().forEach { it.onSessionStarted(session, id) }
    }

    internal fun routeUnselected(routeId: String) {
        if (routeId == this.routeId) end(selectDefault = false)
    }

    /** Ends the session; the router goes back to its default route. */
    fun endCurrentSession(stopCasting: Boolean) = end(selectDefault = true)

    /**
     * endCurrentSession always arrives here with selectDefault true and ignores stopCasting,
     * unlike the Cast SDK, where false leaves the receiver app running.
     */
    private fun end(selectDefault: Boolean) {
        val session = currentCastSession ?: return
        listeners.toList().forEach { it.onSessionEnding(session) }
        session.remoteMediaClient.release()
        currentCastSession = null
        routeId = null
        listeners.toList().forEach { it.onSessionEnded(session, 0) }
        if (selectDefault) MediaRouter.getInstance(context).let { it.selectRoute(it.defaultRoute) }
    }
}
