// Stand-in for expo-modules-core's ReactActivityLifecycleListener: told when the app's activity is
// created.
package expo.modules.core.interfaces

import android.app.Activity
import android.os.Bundle

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
}
