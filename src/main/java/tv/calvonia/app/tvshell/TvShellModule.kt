/*
 * Registers an Expo module named TvShell whose definition declares only the name.
 */
package tv.calvonia.app.tvshell

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class TvShellModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("TvShell")
    }
}
