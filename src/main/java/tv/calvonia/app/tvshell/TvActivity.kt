package tv.calvonia.app.tvshell

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * Android-TV shell: one fullscreen WebView shows the TV site. The page owns all
 * player/zap logic; this activity is a thin native host.
 */
class TvActivity : Activity() {
  private lateinit var web: WebView

  // True when the top-level page is the service's own https origin, or the local
  // offline fallback. Gates the CalvoniaShell bridge so other origins can't call it.
  @Volatile private var onCalvonia = false

  // Set while the in-activity offline fallback is loading (a local, non-http page).
  // Its onPageStarted keeps the bridge armed so the page's retry/exit work.
  private var offlineLoading = false

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    // Keep the screen on while the shell is in front.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    web =
      WebView(this).apply {
        setBackgroundColor(Color.rgb(0x0B, 0x0C, 0x10))
        settings.apply {
          javaScriptEnabled = true
          domStorageEnabled = true
          // Let <video> start playing without a user gesture.
          mediaPlaybackRequiresUserGesture = false
          // No local-file or content access.
          allowFileAccess = false
          allowContentAccess = false
          allowFileAccessFromFileURLs = false
          allowUniversalAccessFromFileURLs = false
        }
        webViewClient =
          object : WebViewClient() {
            // Keep the user inside the service's origin: every navigation outside it is
            // cancelled.
            override fun shouldOverrideUrlLoading(
              view: WebView,
              req: WebResourceRequest,
            ): Boolean {
              // Subframe navigations are held to the service's origin too: the CalvoniaShell
              // bridge is reachable from every frame, and its gate checks only the top-level page.
              return !isCalvonia(req.url)
            }

            override fun onPageStarted(
              view: WebView,
              url: String?,
              favicon: Bitmap?,
            ) {
              // The service's own page is trusted; otherwise only the local offline
              // fallback (a non-http page loaded right after an error) is.
              onCalvonia =
                if (url != null && isCalvonia(Uri.parse(url))) true
                else offlineLoading && !(url != null && url.startsWith("http"))
              // Cleared on every page start, so only the first page start after a main-frame error
              // can arm the bridge as the offline fallback.
              offlineLoading = false
              super.onPageStarted(view, url, favicon)
            }

            // No internet → never show a blank/dead screen: load an in-activity
            // offline fallback with a "Try again" button wired to CalvoniaShell.retry().
            override fun onReceivedError(
              view: WebView,
              req: WebResourceRequest,
              err: WebResourceError,
            ) {
              // Failed subresources leave the current page in place; only a failed top-level load
              // swaps in the fallback.
              if (req.isForMainFrame) {
                offlineLoading = true
                // With a null base URL the fallback's reported url is not http, which is what
                // onPageStarted checks before arming the bridge.
                view.loadDataWithBaseURL(null, OFFLINE_HTML, "text/html", "utf-8", null)
              }
            }
          }
        // Give fullscreen <video> a 1x1 transparent poster instead of the platform default.
        webChromeClient =
          object : WebChromeClient() {
            override fun getDefaultVideoPoster(): Bitmap =
              Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
          }
        // Page-facing JS bridge: exit/retry/device/update controls.
        addJavascriptInterface(Shell(), "CalvoniaShell")
      }
    setContentView(web)
    // A recreated activity resumes its saved page and history instead of reloading START.
    if (state != null) web.restoreState(state) else web.loadUrl(START)
    // Focus goes to the WebView so D-pad keys reach the page.
    web.requestFocus()
  }

  private companion object {
    private const val START = "https://tvportal.example/tv/"
    // In-activity offline fallback. One focused "Try again" button (autofocused);
    // pressing OK on it calls CalvoniaShell.retry(). Rendered via loadDataWithBaseURL so
    // it loads even with no network.
    private const val OFFLINE_HTML =
      "<!doctype html><html><body style=\"margin:0;height:100vh;display:flex;\n" +
        "      flex-direction:column;align-items:center;justify-content:center;background:#0b0c10;color:#eceef3;\n" +
        "      font-family:Roboto,Arial,sans-serif;font-size:2.2vw;text-align:center\">\n" +
        "      <p style=\"margin:0 0 1em\">TV Portal could not be reached.<br>Check the TV is on the internet.</p>\n" +
        "      <button autofocus onclick=\"CalvoniaShell.retry()\" style=\"font:inherit;padding:.5em 1.6em;border:0;\n" +
        "        border-radius:.3em;background:#fdba08;color:#111\">Try again</button>\n" +
        "      <script>document.querySelector('button').focus();\n" +
        "        document.addEventListener('keydown',function(e){if(e.keyCode===461)CalvoniaShell.exit();});</script>\n" +
        "      </body></html>"
    /**
     * initEvent cannot set keyCode, so keyCode and which are overridden by getters to return 461.
     * The event bubbles, is cancelable, and goes to the focused element, or to body when nothing
     * has focus.
     */
    private const val BACK_JS =
      """
      (function () {
        var e = document.createEvent('Event');
        e.initEvent('keydown', true, true);
        Object.defineProperty(e, 'keyCode', { get: function () { return 461; } });
        Object.defineProperty(e, 'which', { get: function () { return 461; } });
        (document.activeElement || document.body).dispatchEvent(e);
      })();
    """

    // Only https pages on the service's host count as trusted.
    fun isCalvonia(url: Uri): Boolean =
      url.scheme == "https" && url.host == "tvportal.example"
  }

  // Reflective so the shell still works in builds without the updater; any failure
  // is ignored.
  private fun offerUpdate() {
    try {
      Class.forName("tv.calvonia.app.appupdate.AppUpdater")
        .getMethod("offer", Activity::class.java)
        .invoke(null, this)
    } catch (_: Throwable) {
    }
  }

  // "Check for updates now": the updater's answer is passed to the page through
  // window.calvoniaAppUpdate(state, version); a missing or throwing updater reports "failed".
  private fun checkUpdateNow() {
    // The updater may call report from any thread, and evaluateJavascript must run on the UI
    // thread. JSONObject.quote makes each value a valid JS string literal (ok becomes "ok" in
    // quotes). The calvoniaAppUpdate&& guard lets pages without the hook ignore it.
    val report: (String, String) -> Unit = { state, version ->
      runOnUiThread {
        web.evaluateJavascript(
          "window.calvoniaAppUpdate&&window.calvoniaAppUpdate(${JSONObject.quote(state)},${JSONObject.quote(version)})",
          null,
        )
      }
    }
    try {
      // A Kotlin lambda implements kotlin.jvm.functions.Function2, so report matches the reflected
      // offerNow signature.
      Class.forName("tv.calvonia.app.appupdate.AppUpdater")
        .getMethod("offerNow", Activity::class.java, kotlin.jvm.functions.Function2::class.java)
        .invoke(null, this, report)
    } catch (_: Throwable) {
      report("failed", "")
    }
  }

  // Bridge an Android BACK onto the page's own Back keydown (keyCode 461). Consume
  // all phases (down/repeat/up) so the system never handles Back itself.
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (event.keyCode != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
    // Only the first ACTION_DOWN reaches the page, so holding Back sends one page Back, not one
    // per repeat.
    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
      web.evaluateJavascript(BACK_JS, null)
    return true // consume ACTION_DOWN, ACTION_UP and every REPEAT
  }

  override fun onSaveInstanceState(out: Bundle) {
    super.onSaveInstanceState(out)
    web.saveState(out)
  }

  override fun onPause() {
    super.onPause()
    web.onPause()
  }

  override fun onResume() {
    super.onResume()
    web.onResume()
    // Runs on every resume, including the first start.
    offerUpdate()
  }

  override fun onDestroy() {
    web.destroy()
    super.onDestroy()
  }

  // Page-facing bridge. The WebView may show other origins, so every method
  // does nothing unless `onCalvonia` is set.
  inner class Shell {
    // Closes the shell.
    @JavascriptInterface fun exit() {
      // Bridge methods run on a WebView background thread, hence the volatile read and
      // runOnUiThread for any UI work.
      if (!onCalvonia) return
      runOnUiThread { finish() }
    }

    // Retry loading the page from the in-activity offline fallback (no app restart).
    @JavascriptInterface fun retry() {
      if (!onCalvonia) return
      runOnUiThread { web.loadUrl(START) }
    }

    // User-set device name, falling back to "<manufacturer> <model>". Empty off-origin.
    @JavascriptInterface fun deviceName(): String {
      if (!onCalvonia) return ""
      val raw =
        try {
          // The setting may be absent or unreadable; both cases fall back to manufacturer and
          // model.
          Settings.Global.getString(contentResolver, "device_name")
        } catch (_: Throwable) {
          null
        }
      // trim drops the stray space when either build field is empty.
      return if (raw.isNullOrBlank()) "${Build.MANUFACTURER} ${Build.MODEL}".trim() else raw
    }

    // The installed APK's version name, or empty if unavailable.
    @JavascriptInterface fun appVersion(): String {
      if (!onCalvonia) return ""
      return try {
        // versionName can be null; that reports as empty too.
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
      } catch (_: Throwable) {
        ""
      }
    }

    // "Check for updates now" - see checkUpdateNow above.
    @JavascriptInterface fun checkUpdate() {
      if (!onCalvonia) return
      // checkUpdateNow and its evaluateJavascript fallback run on the UI thread.
      runOnUiThread { checkUpdateNow() }
    }

  }
}
