/*
 * Bridges AppUpdater to JavaScript as the AppUpdate module. The check call fetches the newest
 * release on its own thread and caches it in latest. Download, notify and install act only on that
 * cached release, so check must resolve first. While download runs, progress reads AppUpdater's
 * counters.
 */
package tv.calvonia.app.appupdate

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Exposes the self-updater to JS. Fetching and downloading run on background
// threads; promises resolve when the result is known.
class AppUpdateModule : Module() {
  /**
   * Written on the thread that check starts and read by later calls, so the write must be visible
   * across threads.
   */
  @Volatile
  private var latest: AppUpdater.Release? = null

  private val context: Context
    get() = requireNotNull(appContext.reactContext) { "No Android context" }

  private fun describe(r: AppUpdater.Release?): Map<String, Any>? {
    if (r == null) return null
    // Numbers become doubles because JS numbers are doubles.
    return mapOf(
      "version" to r.version,
      "code" to r.code.toDouble(),
      "size" to r.size.toDouble(),
      "newer" to AppUpdater.isNewer(context, r),
      "ready" to AppUpdater.isReady(context, r),
    )
  }

  override fun definition() = ModuleDefinition {
    Name("AppUpdate")

    Function("installed") {
      mapOf(
        "version" to AppUpdater.installedName(context),
        "code" to AppUpdater.installedCode(context).toDouble(),
      )
    }

    Function("onUnmetered") { AppUpdater.onUnmetered(context) }

    AsyncFunction("check") { promise: Promise ->
      Thread {
        val r = AppUpdater.fetchLatest()
        // A null fetch keeps any earlier cached release and resolves null.
        if (r != null) {
          latest = r
          // Not newer than the installed app: clean up.
          if (!AppUpdater.isNewer(context, r)) AppUpdater.clean(context)
        }
        promise.resolve(describe(r))
      }.start()
    }

    AsyncFunction("download") { promise: Promise ->
      val r = latest
      // Without a cached release newer than the installed app there is nothing to download, so
      // this resolves false.
      if (r == null || !AppUpdater.isNewer(context, r)) {
        promise.resolve(false)
        return@AsyncFunction
      }
      Thread { promise.resolve(AppUpdater.download(context, r)) }.start()
    }

    Function("progress") {
      mapOf(
        "received" to AppUpdater.received.toDouble(),
        "total" to AppUpdater.total.toDouble(),
      )
    }

    Function("notify") { version: String, bodyB64: String -> latest?.let { AppUpdater.notifyReady(context, it, version, bodyB64) } ?: false }

    Function("install") { latest?.let { AppUpdater.install(context, it) } ?: false }
  }
}
