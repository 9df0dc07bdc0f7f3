/*
 * Wraps a window manager's initialisation as a no-argument function, so the call can be passed
 * around and run later.
 */
package fleet.dock.desktop

import fleet.reporting.fus.api.FusApi

import noria.windowManagement.impl.skiko.AwtSkikoWindowManager

internal class WindowManagerInit(
  private val dockResources: DesktopDockResources,
  private val windowManager: AwtSkikoWindowManager,
  private val fusApi: FusApi,
) : () -> Unit {
  override fun invoke() {
    windowManager.init(
      dockResources.skikoLibraryDirectory.toString(),
      fusApi,
      "jetbrains-fleet"
    )
  }
}
