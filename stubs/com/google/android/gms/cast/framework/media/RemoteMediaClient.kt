// Stand-in for Google Play services' Cast framework, with the Cast receiver
// device behind it: plays what load sends (position runs with the clock while playing, from the
// start time up to the duration), obeys play, pause, seek, stop, track and text style changes,
// tells the callbacks of each change and the progress listeners at their interval. Each change is
// logged under the tag CastReceiver.
package com.google.android.gms.cast.framework.media

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.TextTrackStyle

class RemoteMediaClient internal constructor(private val receiver: String) {
    /**
     * Only onStatusUpdated exists here; the Cast SDK's Callback has further hooks such as
     * onMetadataUpdated.
     */
    abstract class Callback {
        open fun onStatusUpdated() {}
    }

    fun interface ProgressListener {
        fun onProgressUpdated(progressMs: Long, durationMs: Long)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val callbacks = mutableListOf<Callback>()
    private val listeners = linkedMapOf<ProgressListener, Long>()
    private var media: MediaInfo? = null
    private var tracks = LongArray(0)
    private var style: TextTrackStyle? = null
    private var position = 0L
    private var since = 0L

    var mediaStatus: MediaStatus? = null
        private set

    private val playing get() = mediaStatus?.playerState == MediaStatus.PLAYER_STATE_PLAYING

    val streamDuration: Long get() = media?.streamDuration ?: 0L

    val approximateStreamPosition: Long
        get() {
            val at = if (playing) position + SystemClock.elapsedRealtime() - since else position
            return if (streamDuration > 0) at.coerceAtMost(streamDuration) else at
        }

    private val tick = object : Runnable {
        override fun run() {
            if (!playing) return
            if (streamDuration > 0 && approximateStreamPosition >= streamDuration) {
                change(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED)
                return
            }
            listeners.keys.toList().forEach { it.onProgressUpdated(approximateStreamPosition, streamDuration) }
            handler.postDelayed(this, interval())
        }
    }

    private fun interval() = listeners.values.minOrNull() ?: 1000L

    /** The receiver is now in state, at position at, from which the clock runs while playing. */
    private fun change(state: Int, idleReason: Int = MediaStatus.IDLE_REASON_NONE, at: Long = approximateStreamPosition) {
        position = at
        since = SystemClock.elapsedRealtime()
        mediaStatus = MediaStatus(state, idleReason)
        handler.removeCallbacks(tick)
        if (playing) handler.postDelayed(tick, interval())
        Log.i(
            "CastReceiver",
            "$receiver: state $state idle $idleReason at ${position}ms of ${streamDuration}ms, " +
                "tracks ${tracks.toList()}, text scale ${style?.scale}, ${media?.contentId}",
        )
        callbacks.toList().forEach { it.onStatusUpdated() }
    }

    /**
     * The commands here act at once, return nothing and call the callbacks before returning, while
     * the Cast SDK's methods return a PendingResult and report status once the receiver answers.
     */
    fun load(data: MediaLoadRequestData) {
        media = data.mediaInfo
        tracks = data.activeTrackIds ?: LongArray(0)
        style = data.mediaInfo?.textTrackStyle
        val scheme = media?.contentId?.let { Uri.parse(it).scheme }
        when {
            scheme != "http" && scheme != "https" ->
                change(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR, data.currentTime)
            data.autoplay -> change(MediaStatus.PLAYER_STATE_PLAYING, at = data.currentTime)
            else -> change(MediaStatus.PLAYER_STATE_PAUSED, at = data.currentTime)
        }
    }

    fun play() {
        if (mediaStatus?.playerState == MediaStatus.PLAYER_STATE_PAUSED) change(MediaStatus.PLAYER_STATE_PLAYING)
    }

    fun pause() {
        if (playing) change(MediaStatus.PLAYER_STATE_PAUSED)
    }

    fun seek(options: MediaSeekOptions) {
        val state = mediaStatus?.playerState ?: return
        if (state == MediaStatus.PLAYER_STATE_IDLE) return
        val at = options.position.coerceAtLeast(0L)
        change(state, at = if (streamDuration > 0) at.coerceAtMost(streamDuration) else at)
    }

    fun stop() {
        if (media == null) return
        change(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, 0L)
    }

    fun setActiveMediaTracks(ids: LongArray) {
        tracks = ids
        mediaStatus?.let { change(it.playerState, it.idleReason) }
    }

    fun setTextTrackStyle(value: TextTrackStyle) {
        style = value
        mediaStatus?.let { change(it.playerState, it.idleReason) }
    }

    fun registerCallback(callback: Callback) {
        callbacks += callback
    }

    fun unregisterCallback(callback: Callback) {
        callbacks -= callback
    }

    fun addProgressListener(listener: ProgressListener, intervalMs: Long) {
        listeners[listener] = intervalMs
    }

    fun removeProgressListener(listener: ProgressListener) {
        listeners.remove(listener)
    }

    /** The session ended: the receiver stops playing. */
    internal fun release() {
        handler.removeCallbacks(tick)
        callbacks.clear()
        listeners.clear()
        media = null
        mediaStatus = null
    }
}
