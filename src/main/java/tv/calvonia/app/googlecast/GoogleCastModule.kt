/*
 * Exposes Google Cast to JavaScript as an Expo module: it finds Cast routes through MediaRouter
 * and reports them as onRoutes, lets JS select one, and reports session progress as onSession. On
 * the first successful start, ensure gets the shared CastContext and MediaRouter and registers the
 * session listener. Until then cast and router stay null, so playback commands do nothing, though
 * load can still queue a request. Media commands act on the current session's RemoteMediaClient. A
 * load made before a session connects waits in pending, and attached sends it once the session is
 * up. Media status updates, a one-second progress listener and volume or mute calls all push the
 * statusMap snapshot as onStatus.
 */
package tv.calvonia.app.googlecast

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.TextTrackStyle
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Мост Google Cast SDK в JS: свой список устройств, управление сессией и воспроизведением.
 *
 * Все вызовы SDK идут на MAIN-очереди (Queues.MAIN).
 *
 * Без Google Play Services CastContext не создаётся, и start возвращает false.
 */
class GoogleCastModule : Module() {
    /**
     * Set only by ensure, which then also sets router, so a non-null cast means setup has already
     * run.
     */
    private var cast: CastContext? = null
    private var router: MediaRouter? = null
    private var scanning = false

    /**
     * Matches routes that can run the default media receiver; start uses it to register the
     * callback and emitRoutes uses it to filter the list.
     */
    private val selector: MediaRouteSelector by lazy {
        MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
            .build()
    }

    /**
     * Every change to any route resends the whole filtered list, so JS always replaces its list
     * rather than patching it.
     */
    private val routerCallback = object : MediaRouter.Callback() {
        override fun onRouteAdded(r: MediaRouter, route: MediaRouter.RouteInfo) = emitRoutes()
        override fun onRouteRemoved(r: MediaRouter, route: MediaRouter.RouteInfo) = emitRoutes()
        override fun onRouteChanged(r: MediaRouter, route: MediaRouter.RouteInfo) = emitRoutes()
    }

    private val mediaCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() = emitStatus()
    }
    /**
     * Registered by attached with a 1000 ms interval, so onStatus also arrives about once a second
     * while media plays, not only on status changes.
     */
    private val progress = RemoteMediaClient.ProgressListener { _, _ -> emitStatus() }

    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) = attached(session)
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = attached(session)
        override fun onSessionEnded(session: CastSession, error: Int) = detached()
        override fun onSessionResumeFailed(session: CastSession, error: Int) {}
        override fun onSessionSuspended(session: CastSession, reason: Int) {}
        // A failed start drops any queued load, so it cannot play on a later, unrelated session.
        override fun onSessionStartFailed(session: CastSession, error: Int) {
            pending = null
            sendEvent("onSession", mapOf("state" to "failed", "name" to null))
        }
        // Sends the device name when known; the failed and disconnected events always send a null
        // name.
        override fun onSessionStarting(session: CastSession) = sendEvent(
            "onSession",
            mapOf("state" to "connecting", "name" to session.castDevice?.friendlyName),
        )
        override fun onSessionResuming(session: CastSession, sessionId: String) {}
        override fun onSessionEnding(session: CastSession) {}
    }

    // Запрос загрузки, ждущий подключения сессии.
    private var pending: MediaLoadRequestData? = null

    /**
     * Throws when React has no context; ensure catches this, so start then resolves false instead
     * of rejecting.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw IllegalArgumentException("No Android context")

    override fun definition() = ModuleDefinition {
        Name("GoogleCast")
        Events("onRoutes", "onSession", "onStatus")

        // ===== Выбор устройства (список кандидатов, рисуем сами) =====
        // active — активный поиск с запросом discovery; иначе колбэк без флагов.
        // again — принудительно пнуть discovery заново (re-scan при открытии списка).
        AsyncFunction("start") { active: Boolean, again: Boolean ->
            if (!ensure()) {
                Log.w("CalvoniaCast", "no cast context: Google Play services missing or failing")
                return@AsyncFunction false
            }
            // ensure returned true, so router was set together with cast.
            val r = router!!
            // Removing first means the add below always registers with the flags of this call,
            // even if start ran before with different ones.
            r.removeCallback(routerCallback) // чистый add с новыми флагами
            // With again, the callback is briefly registered with no flags and removed, before the
            // real registration below.
            if (again) { // перезапуск поиска: дёргаем add+remove, чтобы discovery пошёл с нуля
                r.addCallback(selector, routerCallback, 0)
                r.removeCallback(routerCallback)
            }
            // diag: видно в logcat до add — сколько маршрутов маршрутизатор уже знает.
            Log.d("CalvoniaCast", "start active=$active again=$again routes=${r.routes.size}")
            // Active scan plus discovery request when active is true; with flags 0 the callback
            // gets route updates without asking for discovery.
            r.addCallback(
                selector, routerCallback,
                if (active) MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN or MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
                else 0,
            )
            scanning = active
            // Sends the routes already known at once, so JS does not wait for the next route
            // change.
            emitRoutes()
            // Reports connected and wires the media listeners when a session already exists, for
            // example after a JS reload.
            cast?.sessionManager?.currentCastSession?.let { attached(it) } // уже в сессии — синкнуть
            true
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("stop") {
            router?.removeCallback(routerCallback)
            scanning = false
        }.runOnQueue(Queues.MAIN)

        // The id must be one sent in onRoutes; an unknown id or a null router resolves false and
        // nothing is selected.
        AsyncFunction("select") { id: String ->
            val route = router?.routes?.firstOrNull { it.id == id } ?: return@AsyncFunction false
            route.select()
            true
        }.runOnQueue(Queues.MAIN)

        // Clears the queued load before ending the session, so it is never sent to a later
        // session.
        AsyncFunction("disconnect") {
            pending = null
            cast?.sessionManager?.endCurrentSession(true)
        }.runOnQueue(Queues.MAIN)

        // ===== Управление мультимедиа (RemoteMediaClient) =====
        AsyncFunction("load") { src: Map<String, Any?> ->
            val url = src["url"] as String
            // Only a boolean true counts; it picks the HLS content type and segment formats below,
            // otherwise MP4 is assumed.
            val hls = src["hls"] == true
            val meta = MediaMetadata(
                if (src["kind"] == "episode") MediaMetadata.MEDIA_TYPE_TV_SHOW
                else MediaMetadata.MEDIA_TYPE_MOVIE,
            )
            (src["title"] as? String)?.let { meta.putString(MediaMetadata.KEY_TITLE, it) }
            (src["subtitle"] as? String)?.let { meta.putString(MediaMetadata.KEY_SUBTITLE, it) }
            (src["image"] as? String)?.let { meta.addImage(WebImage(Uri.parse(it))) }

            // Внешние субтитры WebVTT; trackId = индекс + 1.
            val subs = (src["subtitles"] as? List<Map<String, Any?>>) ?: emptyList()
            // Track ids start at 1: the first subtitle in the list gets id 1, the third gets id 3.
            // Each entry needs a string url, or the cast throws and load fails.
            val tracks = subs.mapIndexed { i, t ->
                MediaTrack.Builder(i.toLong() + 1, MediaTrack.TYPE_TEXT)
                    .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                    .setContentId(t["url"] as String)
                    .setContentType("text/vtt")
                    .setName((t["name"] as? String) ?: "")
                    .also { b -> (t["language"] as? String)?.let { b.setLanguage(it) } }
                    .build()
            }
            // The stream is always declared buffered; durationSec is converted to milliseconds, so
            // 5400 becomes 5400000.
            val info = MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(if (hls) "application/x-mpegURL" else "video/mp4")
                .setMetadata(meta)
                .setMediaTracks(tracks)
                .also { b ->
                    (src["textScale"] as? Number)?.let { scale ->
                        b.setTextTrackStyle(textStyle(scale.toFloat()))
                    }
                    (src["durationSec"] as? Number)?.let { b.setStreamDuration((it.toDouble() * 1000).toLong()) }
                    // Segment formats are set only for HLS and are fixed as MPEG-2 TS.
                    if (hls) {
                        b.setHlsSegmentFormat("ts")
                        b.setHlsVideoSegmentFormat("mpeg2_ts")
                    }
                }
                .build()

            // Must be a list index, not a track id; setSubtitle uses the same convention.
            val activeSub = (src["activeSubtitle"] as? Number)?.toInt()
            // A missing startSec starts at 0; 12.5 becomes a current time of 12500 ms.
            val startSec = (src["startSec"] as? Number)?.toDouble() ?: 0.0
            val req = MediaLoadRequestData.Builder()
                .setMediaInfo(info)
                .setAutoplay(true)
                .setCurrentTime((startSec * 1000).toLong()) // восстановление позиции
            // An index outside the list is ignored: with three subtitles, 3 or -1 leaves every
            // track off.
            if (activeSub != null && activeSub in subs.indices) {
                req.setActiveTrackIds(longArrayOf(activeSub.toLong() + 1)) // сразу включить выбранный язык
            }
            val data = req.build()
            val c = client()
            // With no client the request is queued, and a second load before connecting replaces
            // the first.
            if (c != null) c.load(data) else pending = data
            true
        }.runOnQueue(Queues.MAIN)

        // Without a client these calls resolve to null and send nothing to the receiver.
        AsyncFunction("play") { client()?.play() }.runOnQueue(Queues.MAIN)
        AsyncFunction("pause") { client()?.pause() }.runOnQueue(Queues.MAIN)
        // Seconds to milliseconds, truncated: 90.75 seeks to 90750 ms.
        AsyncFunction("seek") { sec: Double ->
            client()?.seek(MediaSeekOptions.Builder().setPosition((sec * 1000).toLong()).build())
        }.runOnQueue(Queues.MAIN)

        // index — порядковый номер внешнего трека (trackId = index+1); отрицательный снимает выбор.
        AsyncFunction("setSubtitle") { index: Int ->
            client()?.setActiveMediaTracks(if (index >= 0) longArrayOf(index.toLong() + 1) else LongArray(0))
        }.runOnQueue(Queues.MAIN)

        // Размер нативных сабов на лету, тем же стилем, что при load.
        AsyncFunction("setTextScale") { scale: Double ->
            client()?.setTextTrackStyle(textStyle(scale.toFloat()))
        }.runOnQueue(Queues.MAIN)

        // Остановить воспроизведение на приёмнике, не разрывая каст-сессию.
        AsyncFunction("stopMedia") { client()?.stop() }.runOnQueue(Queues.MAIN)

        // The level is clamped first, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        AsyncFunction("setVolume") { level: Double ->
            try {
                cast?.sessionManager?.currentCastSession?.setVolume(level.coerceIn(0.0, 1.0))
            } catch (e: Exception) { /* ошибку SDK игнорируем */ }
            // Sent even when there is no session or the SDK threw, so JS still receives a snapshot
            // after every call.
            emitStatus()
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("setMute") { muted: Boolean ->
            try {
                cast?.sessionManager?.currentCastSession?.setMute(muted)
            } catch (e: Exception) { /* ошибку SDK игнорируем */ }
            emitStatus()
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("status") { statusMap() }.runOnQueue(Queues.MAIN)

        // The Cast context and the media router outlive the module (a JS reload makes a new one),
        // so its listeners come off them here, on the main thread like every other SDK call.
        OnDestroy {
            Handler(Looper.getMainLooper()).post {
                cast?.sessionManager?.removeSessionManagerListener(sessionListener, CastSession::class.java)
                router?.removeCallback(routerCallback)
                // client() is read when the posted block runs, so the listeners come off whichever
                // session is current then.
                client()?.unregisterCallback(mediaCallback)
                client()?.removeProgressListener(progress)
            }
        }
    }

    // Единый стиль нативных сабов: белый текст с контуром, без фона и окна.
    private fun textStyle(scale: Float): TextTrackStyle {
        // Used by load and setTextScale alike, so a change of size keeps colours, edge and window
        // unchanged.
        val style = TextTrackStyle()
        style.setFontScale(scale)
        style.setForegroundColor(Color.WHITE)
        style.setBackgroundColor(Color.TRANSPARENT)
        style.setWindowType(TextTrackStyle.WINDOW_TYPE_NONE)
        style.setWindowColor(Color.TRANSPARENT)
        style.setEdgeType(TextTrackStyle.EDGE_TYPE_OUTLINE)
        style.setEdgeColor(Color.BLACK)
        return style
    }

    /**
     * Returns true at once after the first success, so the session listener is added only once per
     * module instance.
     */
    private fun ensure(): Boolean {
        if (cast != null) return true
        return try {
            // Throws without working Play Services; the catch below turns that into false and
            // leaves router unset.
            cast = CastContext.getSharedInstance(context)
            router = MediaRouter.getInstance(context)
            cast!!.sessionManager.addSessionManagerListener(sessionListener, CastSession::class.java)
            true
        } catch (e: Exception) {
            false // нет/неисправные Play Services
        }
    }

    /**
     * Null when there is no context, no current session, or the session has no media client.
     */
    private fun client(): RemoteMediaClient? =
        cast?.sessionManager?.currentCastSession?.remoteMediaClient

    /**
     * Runs for started and resumed sessions and from start for a session that already exists, so
     * it can run more than once for one session.
     */
    private fun attached(session: CastSession) {
        val c = session.remoteMediaClient
        // Unregistering before registering keeps a single callback and a single progress listener
        // even when attached repeats.
        c?.unregisterCallback(mediaCallback)
        c?.registerCallback(mediaCallback)
        c?.removeProgressListener(progress)
        c?.addProgressListener(progress, 1000L)
        sendEvent("onSession", mapOf("state" to "connected", "name" to session.castDevice?.friendlyName))
        // The queued load goes out after the connected event, and pending is cleared even if the
        // session has no media client.
        pending?.let { c?.load(it) }
        pending = null
    }

    /**
     * Only clears the queue and informs JS; the media listeners stay on the old client.
     */
    private fun detached() {
        pending = null
        sendEvent("onSession", mapOf("state" to "disconnected", "name" to null))
    }

    private fun emitRoutes() {
        val r = router ?: return
        // diag: что маршрутизатор вообще знает и почему cast-фильтр отсекает/пропускает каждый маршрут.
        for (rt in r.routes) {
            Log.d("CalvoniaCast", "route '${rt.name}' default=${rt.isDefault} enabled=${rt.isEnabled} cast=${rt.matchesSelector(selector)}")
        }
        // The device's own default route, disabled routes and non-Cast routes are dropped; each
        // entry gives the id that select expects and the display name.
        val routes = r.routes
            .filter { !it.isDefault && it.isEnabled && it.matchesSelector(selector) }
            .map { mapOf("id" to it.id, "name" to it.name.toString()) }
        sendEvent("onRoutes", mapOf("routes" to routes))
    }

    /**
     * Builds the snapshot returned by status and sent as onStatus, with defaults when there is no
     * session.
     */
    private fun statusMap(): Map<String, Any?> {
        val c = client()
        val ms = c?.mediaStatus
        // Состояние плеера → единое: idle_reason FINISHED отличаем от обычного «стоп/не запущено».
        val state = when (ms?.playerState) {
            MediaStatus.PLAYER_STATE_PLAYING -> "playing"
            MediaStatus.PLAYER_STATE_PAUSED -> "paused"
            MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.PLAYER_STATE_LOADING -> "buffering"
            // Idle is split by reason, so JS can tell a finished video or a receiver error from a
            // plain stop.
            MediaStatus.PLAYER_STATE_IDLE -> when (ms?.idleReason) {
                MediaStatus.IDLE_REASON_FINISHED -> "finished"
                MediaStatus.IDLE_REASON_ERROR -> "error"
                else -> "idle"
            }
            else -> "none"
        }
        val sess = cast?.sessionManager?.currentCastSession
        // Milliseconds become seconds: a position of 90500 gives 90.5. With no session the values
        // are volume 1.0, unmuted and 0.
        return mapOf(
            "volume" to (sess?.volume ?: 1.0),
            "muted" to (sess?.isMute ?: false),
            "state" to state,
            "positionSec" to (c?.approximateStreamPosition ?: 0L) / 1000.0,
            "durationSec" to (c?.streamDuration ?: 0L) / 1000.0,
        )
    }

    private fun emitStatus() {
        sendEvent("onStatus", statusMap())
    }
}
