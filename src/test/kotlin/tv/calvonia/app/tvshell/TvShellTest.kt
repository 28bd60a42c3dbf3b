package tv.calvonia.app.tvshell

import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.calvonia.app.Host

@RunWith(RobolectricTestRunner::class)
class TvShellTest {
  private val host = Host()
  /**
   * The line reporting that the shell loads its start page.
   */
  private val start = "web load https://tvportal.example/tv/"

  private fun tv(): List<String> = host.run("tv")

  @Test
  fun aTelevisionGoesToTvActivityAndAPhoneStays() {
    assertNull(shadowOf(host.app).nextStartedActivity)
    // Before tv, no activity has been started and the main activity is still running.
    assertTrue(!host.main.get().isFinishing)
    val out = tv()
    assertTrue(out[0], out[0].startsWith("started ") && out[0].contains("component=tv.calvonia.app.tvshell.TvActivity"))
    // After the start line, the main activity finishes and TvActivity loads its start page.
    assertEquals(listOf("finished android.app.Activity", start), out.drop(1))
  }

  @Test
  fun theShellHoldsTheOriginAndFallsBackOfflineThenRetries() {
    tv()
    assertEquals(listOf("cancelled"), host.run("link https://elsewhere.example/"))
    // The same host over http is cancelled, because the origin includes the https scheme.
    assertEquals(listOf("cancelled"), host.run("link http://tvportal.example/tv/"))
    assertEquals(listOf("allowed", "web load https://tvportal.example/tv/guide"), host.run("link https://tvportal.example/tv/guide"))
    // A frame of the page reaches the bridge too, so it is held to the origin as well.
    assertEquals(listOf("cancelled"), host.run("frame https://elsewhere.example/player"))
    assertEquals(listOf("allowed"), host.run("frame https://tvportal.example/tv/player"))
    // Offline loads a data page with no base URL; retry loads the start page again.
    assertEquals(listOf("web load data (baseUrl null)"), host.run("offline"))
    assertEquals(listOf(start), host.run("shell retry"))
  }

  @Test
  fun theBridgeAnswersOnlyOnTheOrigin() {
    tv()
    assertEquals(listOf("\"1.0.0\""), host.run("shell appVersion"))
    assertEquals(listOf("\"robolectric robolectric\""), host.run("shell deviceName"))
    // Once a page from elsewhere has started, the bridge answers empty strings, and retry and exit
    // do nothing.
    host.run("page https://elsewhere.example/")
    assertEquals(listOf("\"\""), host.run("shell appVersion"))
    assertEquals(listOf("\"\""), host.run("shell deviceName"))
    assertEquals(emptyList<String>(), host.run("shell retry"))
    assertEquals(emptyList<String>(), host.run("shell exit"))
    host.run("page https://tvportal.example/tv/")
    assertEquals(listOf("finished tv.calvonia.app.tvshell.TvActivity"), host.run("shell exit"))
  }

  @Test
  fun onlyTheFirstPageStartAfterAnErrorArmsTheBridge() {
    tv()
    host.run("page https://elsewhere.example/")
    host.run("offline")
    // After the error the bridge answers again, even though the last page started off the origin;
    // a later page start, here about:blank, disarms it.
    assertEquals(listOf("\"1.0.0\""), host.run("shell appVersion"))
    host.run("page about:blank")
    assertEquals(listOf("\"\""), host.run("shell appVersion"))
  }

  @Test
  fun backBecomesThePagesKeydownOnce() {
    tv()
    val out = host.run("key back")
    assertEquals(1, out.size)
    // Back becomes one script run on the page, whose code contains return 461.
    assertTrue(out[0], out[0].startsWith("web js (function () {") && out[0].contains("return 461;"))
    val activity = host.tv!!.get()
    // A further back is still consumed but reports nothing.
    assertTrue(activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1)))
    assertEquals(emptyList<String>(), host.report())
  }

  @Test
  fun aSavedStateIsRestoredInsteadOfReloading() {
    tv()
    val saved = Bundle()
    host.tv!!.saveInstanceState(saved)
    val again = Robolectric.buildActivity(TvActivity::class.java).setup(saved).get()
    val web = again.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    // The restored WebView received no load call, so its page comes from the saved state.
    assertNull(shadowOf(web).lastLoadedUrl)
  }

  @Test
  fun tvShellIsRegisteredUnderItsName() {
    // modules maps a name to a pair: the module instance first, then an object holding its name.
    assertEquals("TvShell", host.modules["TvShell"]!!.second.name)
    assertTrue(host.modules["TvShell"]!!.first is TvShellModule)
  }
}
