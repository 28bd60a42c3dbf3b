/*
 * Drives the PlayerChrome commands and the main activity's player controls through Host.run under
 * Robolectric, checking the event lines each action returns. Each test runs the player command
 * before it touches the controls.
 */
package tv.calvonia.app.playerchrome

import android.content.Intent
import android.media.AudioManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.calvonia.app.Host

@RunWith(RobolectricTestRunner::class)
class PlayerChromeTest {
  private val host = Host()

  /**
   * Looks a view up in the main activity; the !! fails the test when the id is absent.
   */
  private fun view(id: Int) = host.main.get().findViewById<View>(id)!!

  private val prev get() = view(androidx.media3.ui.R.id.exo_prev)
  private val next get() = view(androidx.media3.ui.R.id.exo_next)

  @Test
  fun watchReportsVisibilityDoublesPlayWhilePausedAndPausesOnNoisyAudio() {
    // watch answers 0 before the player command and 1 after it.
    assertEquals(listOf("0"), host.run("PlayerChrome.watch"))
    host.run("player")
    assertEquals(listOf("1"), host.run("PlayerChrome.watch"))
    assertEquals(listOf("""event PlayerChrome.onControllerVisibility {"visible":true}"""), host.run("controls show"))
    assertEquals(listOf("""event PlayerChrome.onControllerVisibility {"visible":false}"""), host.run("controls hide"))
    // Pausing doubles the play/pause button's scale; playing puts it back to 1.0.
    assertEquals(listOf("playWhenReady false, play/pause scale 2.0"), host.run("pause"))
    assertEquals(listOf("playWhenReady true, play/pause scale 1.0"), host.run("play"))
    host.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    // The noisy-audio broadcast is expected to turn playWhenReady off.
    host.waitFor { !host.player!!.playWhenReady }
  }

  @Test
  fun episodeButtonsSendOnlyTheLiveArrow() {
    host.run("player")
    host.run("PlayerChrome.episodeButtons [false, true]")
    assertEquals(listOf("tapped", """event PlayerChrome.onEpisodeButton {"which":"next"}"""), host.run("tap exo_next"))
    // Only next was made live, so tapping prev raises no event.
    assertEquals(listOf("tapped"), host.run("tap exo_prev"))
  }

  @Test
  fun liveArrowsComeBackAtTheNextDrawAndDeadOnesKeepTheControllersState() {
    host.run("player")
    host.run("PlayerChrome.episodeButtons [false, true]")
    prev.isEnabled = false
    prev.alpha = 0.3f
    next.isEnabled = false
    next.alpha = 0.3f
    // Both arrows were dimmed and disabled; one pre-draw pass restores only the live next arrow,
    // while prev keeps the state it was given.
    next.viewTreeObserver.dispatchOnPreDraw()
    assertTrue(next.isEnabled && next.alpha == 1f)
    assertFalse(prev.isEnabled)
    assertEquals(0.3f, prev.alpha)
  }

  @Test
  fun repeatedCallsAttachNoSecondListener() {
    host.run("player")
    host.run("PlayerChrome.watch")
    host.run("PlayerChrome.watch")
    host.run("PlayerChrome.episodeButtons [true, true]")
    host.run("PlayerChrome.episodeButtons [true, true]")
    // One event line after two watch calls shows that a single visibility listener is attached.
    assertEquals(1, host.run("controls show").size)
    assertEquals(listOf("tapped", """event PlayerChrome.onEpisodeButton {"which":"prev"}"""), host.run("tap exo_prev"))
  }
}
