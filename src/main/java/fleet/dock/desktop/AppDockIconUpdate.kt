/*
 * Sets the dock icon when invoked: when running from sources on any OS but Linux it uses the
 * development icon file, and in a packaged build only macOS gets the distribution's icon.
 */
package fleet.dock.desktop

import fleet.preferences.FleetFromSourcesPaths
import fleet.util.os.Os
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.setDockIconPath

internal class AppDockIconUpdate(
  private val windowManager: WindowManager,
  private val dockResources: DesktopDockResources,
) : () -> Unit {
  override fun invoke() {
    // Running from sources on Linux matches neither branch, so no icon is set.
    if (FleetFromSourcesPaths.isRunningFromSources && !Os.isLinux()) {
      windowManager.setDockIconPath(FleetFromSourcesPaths.dockAppDevIconFile.toString())
    } else if (!FleetFromSourcesPaths.isRunningFromSources) {
      if (Os.isMac()) {
        windowManager.setDockIconPath(dockResources.prodAppIconFile.toString())
      }
      // TODO update Windows icon using OS API
    }
  }
}
