// Stand-in for expo-modules-core's AppContext: the Android context, the current activity, and
// where the modules' events go (the host's part in Expo).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.core.interfaces.ActivityProvider
import expo.modules.kotlin.modules.Module

class AppContext(
  val reactContext: Context?,
  val activityProvider: ActivityProvider?,
  val events: (Module, String, Map<String, Any?>?) -> Unit,
) {
  val currentActivity: Activity?
    get() = activityProvider?.currentActivity
}
