package tv.calvonia.app.playerchrome

import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Customizes the PlayerView chrome: reports controller visibility and exposes
 * the prev/next arrows as episode buttons. JS decides which arrows are live;
 * this module enlivens them and forwards taps.
 */
class PlayerChromeModule : Module() {
  // Weak set of PlayerViews we've already wired the prev/next tap transfer on,
  // so re-walking the window on each call doesn't duplicate listeners.
  private val taken = WeakHashMap<PlayerView, Boolean>()

  // The play/pause button that each player's big-play listener scales; weak both ways, so
  // players and views that have been dropped can be collected.
  private val bigPlay = WeakHashMap<Player, WeakReference<View>>()

  /**
   * Written on the JS call thread and read on the UI thread in click and pre-draw callbacks.
   */
  @Volatile private var prevOn = false
  @Volatile private var nextOn = false

  @OptIn(UnstableApi::class)
  override fun definition() = ModuleDefinition {
    Name("PlayerChrome")

    Events("onControllerVisibility", "onEpisodeButton")

    // Set which episode arrows are live and re-apply it to every PlayerView.
    Function("episodeButtons") { prev: Boolean, nxt: Boolean ->
      prevOn = prev
      nextOn = nxt
      val activity = appContext.activityProvider?.currentActivity
      activity?.runOnUiThread {
        playerViews(activity.window.decorView).forEach { takeOver(it) }
      }
    }

    // Attach to every PlayerView in the host window and return how many were found.
    AsyncFunction("watch") {
      val activity = appContext.activityProvider?.currentActivity ?: return@AsyncFunction 0
      // The PlayerView lives on the UI thread; wait up to two seconds for the
      // wiring there to finish before reporting the count.
      val done = CountDownLatch(1)
      var found = 0
      activity.runOnUiThread {
        try {
          playerViews(activity.window.decorView).forEach { pv ->
            found++
            pv.setControllerVisibilityListener(
              PlayerView.ControllerVisibilityListener { vis ->
                sendEvent("onControllerVisibility", mapOf("visible" to (vis == View.VISIBLE)))
              },
            )
            // Enlarge the play/pause button while paused.
            bigPlayWhenPaused(pv)
            takeOver(pv)
            // Pause when the audio output becomes noisy, e.g. headphones unplugged.
            (pv.player as? ExoPlayer)
              ?.setHandleAudioBecomingNoisy(true)
          }
        } finally {
          done.countDown()
        }
      }
      // After the timeout, the count may be partial.
      done.await(2, TimeUnit.SECONDS)
      found
    }
  }

  @OptIn(UnstableApi::class)
  private fun bigPlayWhenPaused(pv: PlayerView) {
    val playPause = pv.findViewById<View?>(androidx.media3.ui.R.id.exo_play_pause) ?: return
    val player = pv.player ?: return
    applyBigPlayScale(player, playPause)
    // A player gets one listener; a later watch only points it at the newest button.
    if (bigPlay.put(player, WeakReference(playPause)) != null) return
    player.addListener(object : Player.Listener {
      override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        bigPlay[player]?.get()?.let { applyBigPlayScale(player, it) }
      }
    })
  }

  /** Forward taps on the Media3 prev/next arrows as episode events and keep
   *  the live ones enabled, re-applying it before each draw. */
  @OptIn(UnstableApi::class)
  private fun takeOver(pv: PlayerView) {
    val prev = pv.findViewById<View?>(androidx.media3.ui.R.id.exo_prev) ?: return
    val next = pv.findViewById<View?>(androidx.media3.ui.R.id.exo_next) ?: return
    // put returns null only the first time a view is seen, so click and pre-draw listeners are
    // attached once per PlayerView; weak keys let views that have been dropped be collected.
    if (taken.put(pv, true) == null) {
      // This replaces the controller's own click listener, so the arrows no longer seek; an arrow
      // that is off sends nothing.
      prev.setOnClickListener { if (prevOn) sendEvent("onEpisodeButton", mapOf("which" to "prev")) }
      next.setOnClickListener { if (nextOn) sendEvent("onEpisodeButton", mapOf("which" to "next")) }
      // The controller can re-disable or dim the arrows after this runs, so live ones are restored
      // before every draw.
      pv.viewTreeObserver.addOnPreDrawListener {
        liven(prev, prevOn)
        liven(next, nextOn)
        true
      }
    }
    liven(prev, prevOn)
    liven(next, nextOn)
  }

  private fun liven(b: View, on: Boolean) {
    // Only enables; an arrow switched off keeps whatever state the controller gives it.
    if (!on) return
    // Skips views already live, so the per-draw check usually changes nothing.
    if (b.isEnabled && b.alpha == 1f) return
    b.isEnabled = true
    b.alpha = 1f
  }

  companion object {
    /** Doubles the play/pause button while paused. */
    @OptIn(UnstableApi::class)
    private fun applyBigPlayScale(player: Player, playPause: View) {
      // Keyed on playWhenReady, not on whether frames are playing, so buffering while set to play
      // stays at 1x.
      val scale = if (player.playWhenReady) 1f else 2f
      playPause.scaleX = scale
      playPause.scaleY = scale
    }

    private fun walk(out: MutableList<PlayerView>, v: View) {
      if (v is PlayerView) out.add(v)
      if (v is ViewGroup) {
        for (i in 0 until v.childCount) walk(out, v.getChildAt(i))
      }
    }
  }

  private fun playerViews(root: View): List<PlayerView> {
    val out = mutableListOf<PlayerView>()
    walk(out, root)
    return out
  }
}
