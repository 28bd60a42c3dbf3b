// Stand-in for expo-modules-core's ActivityProvider: hands out the app's current activity.
package expo.modules.core.interfaces

import android.app.Activity

interface ActivityProvider {
  val currentActivity: Activity?
}
