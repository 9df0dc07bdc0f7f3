/*
 * Waits until the window manager is available, then registers the fonts held in the dock resources
 * with it.
 */
package fleet.dock.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import noria.windowManagement.api.WindowManager

internal suspend fun CoroutineScope.registerFonts(windowManager: Deferred<WindowManager>, dockResources: DesktopDockResources) {
  registerFleetFonts(windowManager.await(), dockResources.fonts)
}
