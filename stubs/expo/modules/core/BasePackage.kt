// Stand-in for expo-modules-core's BasePackage: a package hands the host its lifecycle listeners.
package expo.modules.core

import android.content.Context
import expo.modules.core.interfaces.ReactActivityLifecycleListener

open class BasePackage {
  open fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
    emptyList()
}
