package tv.calvonia.app.devicecontrols

import android.content.Context
import android.media.AudioManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.provider.Settings
import android.view.Window
import android.view.WindowManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Brightness (window overlay only — never changes the system setting) and the
 * STREAM_MUSIC volume for the player's own controls.
 */
class DeviceControlsModule : Module() {
	private val context: Context
		get() = appContext.reactContext ?: throw IllegalArgumentException("No Android context")

	private val audio: AudioManager
		get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

	private var override: Float? = null // 0..1

	override fun definition() = ModuleDefinition {
		Name("DeviceControls")

		Function("brightness") {
			// The window override never touches the system setting, so a stored override is
			// returned in its place.
			override ?: run {
				val raw = try {
					Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
				} catch (_: Settings.SettingNotFoundException) {
					-1
				}
				// SCREEN_BRIGHTNESS runs 0..255, so 128 gives about 0.5; a missing setting reports
				// the midpoint 0.5.
				if (raw < 0) 0.5f else (raw / 255f).coerceIn(0f, 1f)
			}
		}

		AsyncFunction("setBrightness") { normalized: Float ->
			val value = normalized.coerceIn(0.01f, 1f)
			override = value
			// Without a current activity nothing is applied, yet the override stays stored and is
			// still reported.
			onWindow { window ->
				val params = window.attributes
				params.screenBrightness = value
				// Assigning the attributes back is what makes the window apply the change.
				window.attributes = params
			}
		}

		AsyncFunction("clearBrightness") {
			override = null
			onWindow { window ->
				val params = window.attributes
				params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
				window.attributes = params
			}
		}

		// Decoder codecs present on the device, plus whether an HEVC decoder
		// reports a 10-bit profile (Main10/Main10 HDR10).
		Function("decoders") {
			val ids = mutableSetOf<String>()
			var hevc10 = false
			for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
				if (info.isEncoder) continue
				for (type in info.supportedTypes) {
					// MIME types missing from MIME_NAMES are skipped.
					val id = MIME_NAMES[type.lowercase()] ?: continue
					ids += id
					// Once a 10-bit HEVC profile is found, later HEVC decoders are not queried.
					if (id == "hevc" && !hevc10) {
						hevc10 = try {
							info.getCapabilitiesForType(type).profileLevels.any {
								it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 ||
									it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10
							}
						} catch (_: Exception) {
							false
						}
					}
				}
			}
			mapOf("codecs" to ids.toList(), "hevc10bit" to hevc10)
		}

		// Current volume as 0..1 of the media stream's own range.
		Function("volume") {
			val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
			if (max <= 0) 0f else audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
		}

		Function("setVolume") { normalized: Float ->
			val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
			if (max <= 0) 0f else {
				// With max 15, 0.5 gives round(7.5) = 8.
				val level = Math.round(normalized.coerceIn(0f, 1f) * max)
				try {
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)
				} catch (_: SecurityException) {
					// Ignored when the stream can't be changed; the actual level is reported below.
				}
				// Reads the level back, so a refused change returns the unchanged level.
				audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
			}
		}
	}

	private inline fun onWindow(crossinline block: (Window) -> Unit) {
		appContext.activityProvider?.currentActivity?.let { activity ->
			activity.runOnUiThread {
				block(activity.window)
			}
		}
	}
}

/** Lowercase decoder MIME type to the short codec id that JS gets. */
private val MIME_NAMES = mapOf(
	"video/avc" to "avc",
	"video/hevc" to "hevc",
	"video/x-vnd.on2.vp9" to "vp9",
	"video/av01" to "av1",
	"audio/mp4a-latm" to "aac",
	"audio/ac3" to "ac3",
	"audio/eac3" to "eac3",
	"audio/opus" to "opus",
)
