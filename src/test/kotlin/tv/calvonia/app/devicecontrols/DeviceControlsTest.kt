package tv.calvonia.app.devicecontrols

import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.calvonia.app.Host

@RunWith(RobolectricTestRunner::class)
class DeviceControlsTest {
  private val host = Host()

  private val window get() = host.main.get().window.attributes.screenBrightness

  @Test
  fun brightnessReportsTheOverrideOrTheSystemSetting() {
    assertEquals(listOf("0.5"), host.run("DeviceControls.brightness"))
    Settings.System.putInt(host.app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
    assertEquals(listOf("0.2"), host.run("DeviceControls.brightness"))
    host.run("DeviceControls.setBrightness [0.3]")
    assertEquals(0.3f, window)
    assertEquals(listOf("0.3"), host.run("DeviceControls.brightness"))
    host.run("DeviceControls.setBrightness [0]")
    assertEquals(0.01f, window)
    host.run("DeviceControls.clearBrightness")
    assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window)
    assertEquals(listOf("0.2"), host.run("DeviceControls.brightness"))
  }

  @Test
  fun decodersListsTheKnownCodecsAndHevc10Bit() {
    assertEquals(listOf("""{"codecs":["avc","hevc","aac"],"hevc10bit":true}"""), host.run("DeviceControls.decoders"))
  }

  @Test
  fun setVolumeRoundsToTheStreamsSteps() {
    assertEquals(listOf("${8f / 15}"), host.run("DeviceControls.setVolume [0.5]"))
    assertEquals(listOf("${8f / 15}"), host.run("DeviceControls.volume"))
    assertEquals(listOf("1.0"), host.run("DeviceControls.setVolume [3]"))
  }
}
