/*
 * Waits for the window manager, then sets the app's dock icon from dockResources.
 */
package fleet.dock.desktop

import kotlinx.coroutines.Deferred
import noria.windowManagement.api.WindowManager

internal suspend fun DesktopDock.applyAppDockIcon(windowManager: Deferred<WindowManager>, dockResources: DesktopDockResources) {
  setAppDockIcon(windowManager.await(), dockResources)
}
