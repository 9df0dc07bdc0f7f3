/*
 * Suspends until the window manager resolves, then returns a new FleetProtocolHandlerDesktop built
 * around it.
 */
package fleet.dock.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import noria.windowManagement.api.WindowManager

internal suspend fun CoroutineScope.createProtocolHandler(windowManager: Deferred<WindowManager>): FleetProtocolHandlerDesktop {
  return FleetProtocolHandlerDesktop(windowManager.await())
}
