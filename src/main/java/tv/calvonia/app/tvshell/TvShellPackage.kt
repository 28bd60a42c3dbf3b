/*
 * Hands Expo a lifecycle listener that, when a React activity is created on a TV device, starts
 * TvActivity and finishes the React activity; other devices keep it.
 */
package tv.calvonia.app.tvshell

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import expo.modules.core.BasePackage
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class TvShellPackage : BasePackage() {
  override fun createReactActivityLifecycleListeners(activityContext: Context) =
    listOf<ReactActivityLifecycleListener>(Redirect)

  companion object {
    // True on TV devices: television UI mode or the Leanback feature.
    fun isTelevision(context: Context) =
      (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
        ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
  }

  // On a TV, replace the React activity with the WebView shell.
  private object Redirect : ReactActivityLifecycleListener {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
      // Either check is enough: a missing UiModeManager only makes the first test false, leaving
      // the Leanback feature test.
      if (!isTelevision(activity)) return
      activity.startActivity(Intent(activity, TvActivity::class.java))
      // Finishing removes the React activity from the back stack, so closing the shell does not
      // reveal it.
      activity.finish()
    }
  }
}
