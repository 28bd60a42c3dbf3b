/*
 * Drives the GoogleCast commands through Host.run under Robolectric and checks the lines each call
 * returns: the call's own result first, then the events it raised (onRoutes, onSession, onStatus)
 * and the receiver's state reports. The receiver is the Living Room TV route that ReceiverProvider
 * publishes through the real androidx MediaRouter, so most tests call connect first. Playback time
 * moves only when ShadowLooper idles the main looper, which advances the clock that
 * RemoteMediaClient measures its position by.
 */
package tv.calvonia.app.googlecast

import androidx.mediarouter.media.MediaRouter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import tv.calvonia.app.Host
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GoogleCastTest {
  private val host = Host()
  /**
   * The router's id for ReceiverProvider's first route: the provider's package and class, a colon,
   * then the descriptor id receiver-0.
   */
  private val route = "tv.calvonia.app/com.google.android.gms.cast.framework.ReceiverProvider:receiver-0"
  /**
   * activeSubtitle indexes this list, and the tests expect track id index plus one: index 1 gives
   * tracks [2] and index 0 gives [1].
   */
  private val subs = """[{"url": "https://c.example/en.vtt", "name": "English"}, {"url": "https://c.example/ru.vtt", "name": "Русский", "language": "ru"}]"""

  private fun connect(): List<String> {
    host.run("GoogleCast.start [true, false]")
    // Index 1 and 2 of this output are the connecting and connected session events.
    return host.run("""GoogleCast.select ["$route"]""")
  }

  /**
   * extra is spliced into the JSON object after durationSec, so it must begin with a comma.
   */
  private fun load(extra: String = "") =
    host.run("""GoogleCast.load [{"url": "https://c.example/film.mp4", "durationSec": 100$extra}]""")

  private fun status() = host.run("GoogleCast.status")[0]

  @Test
  fun startListsTheReceiverAndStopEndsDiscovery() {
    assertEquals(
      listOf("true", """event GoogleCast.onRoutes {"routes":[]}""", """event GoogleCast.onRoutes {"routes":[{"id":"${route.replace("/", "\\/")}","name":"Living Room TV"}]}"""),
      host.run("GoogleCast.start [true, false]"),
    )
    // A second start keeps one callback: after stop, the receiver leaving reaches no callback.
    host.run("GoogleCast.start [false, true]")
    assertEquals(listOf("null"), host.run("GoogleCast.stop"))
    // With discovery stopped, ReceiverProvider publishes no routes, so the receiver is gone from
    // the router.
    assertTrue(MediaRouter.getInstance(host.app).routes.none { it.name == "Living Room TV" })
  }

  @Test
  fun selectConnectsAndDisconnectEndsTheSession() {
    val out = connect()
    assertEquals("""event GoogleCast.onSession {"state":"connecting","name":"Living Room TV"}""", out[1])
    assertEquals("""event GoogleCast.onSession {"state":"connected","name":"Living Room TV"}""", out[2])
    assertEquals(listOf("false"), host.run("""GoogleCast.select ["nothing"]"""))
    assertEquals("""event GoogleCast.onSession {"state":"disconnected","name":null}""", host.run("GoogleCast.disconnect")[1])
    assertTrue(MediaRouter.getInstance(host.app).selectedRoute.isDefault)
  }

  @Test
  fun aLoadBeforeConnectingWaitsAndSubtitlesStartOnTheChosenTrack() {
    load(""", "startSec": 30, "textScale": 1.5, "activeSubtitle": 1, "subtitles": $subs""")
    val out = connect()
    // The load waited for the session: once connected, the receiver reports startSec 30 as 30000ms
    // of 100000ms, subtitle index 1 as track 2, and scale 1.5.
    assertTrue(out.joinToString("\n"), out.contains("receiver Living Room TV: state 2 idle 0 at 30000ms of 100000ms, tracks [2], text scale 1.5, https://c.example/film.mp4"))
    assertEquals("""{"volume":1,"muted":false,"state":"playing","positionSec":30,"durationSec":100}""", status())
    load(""", "activeSubtitle": 2, "subtitles": $subs""")
    assertTrue(host.run("GoogleCast.setSubtitle [0]").last().contains("tracks [1]"))
    assertTrue(host.run("GoogleCast.setSubtitle [-1]").last().contains("tracks []"))
  }

  @Test
  fun playbackControlsReachTheReceiver() {
    connect()
    // Index 9 is past the two subtitles, so no track is active.
    load(""", "activeSubtitle": 9, "subtitles": $subs""").let { assertTrue(it.last().contains("tracks []")) }
    host.run("GoogleCast.pause")
    host.run("GoogleCast.seek [40]")
    assertEquals("""{"volume":1,"muted":false,"state":"paused","positionSec":40,"durationSec":100}""", status())
    host.run("GoogleCast.play")
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
    // Five seconds of looper time from 40 gives 45.
    assertTrue(status().contains(""""state":"playing","positionSec":45"""))
    assertTrue(host.run("GoogleCast.setTextScale [2]").last().contains("text scale 2.0"))
    host.run("GoogleCast.stopMedia")
    assertTrue(status().contains(""""state":"idle","positionSec":0"""))
  }

  @Test
  fun volumeAndMuteAreKeptAndFallBackWithoutASession() {
    connect()
    // 1.5 comes back as volume 1; index 1 is the onStatus event, whose state is none because no
    // media is loaded.
    assertEquals("""event GoogleCast.onStatus {"volume":1,"muted":false,"state":"none","positionSec":0,"durationSec":0}""", host.run("GoogleCast.setVolume [1.5]")[1])
    host.run("GoogleCast.setVolume [0.25]")
    host.run("GoogleCast.setMute [true]")
    assertEquals("""{"volume":0.25,"muted":true,"state":"none","positionSec":0,"durationSec":0}""", status())
    host.run("GoogleCast.disconnect")
    assertEquals("""{"volume":1,"muted":false,"state":"none","positionSec":0,"durationSec":0}""", status())
  }

  @Test
  fun theEndOfTheMediaFinishesAndABadUrlFails() {
    connect()
    load()
    host.run("GoogleCast.seek [98]")
    // From 98 of 100 seconds, the end comes two seconds in, and a progress tick within the idled
    // three seconds sets the receiver idle with reason finished.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
    assertTrue(status().contains(""""state":"finished""""))
    host.run("""GoogleCast.load [{"url": "file:///sdcard/film.mp4"}]""")
    // Only http and https content plays; a file URL leaves the receiver idle with an error.
    assertTrue(status().contains(""""state":"error""""))
  }
}
