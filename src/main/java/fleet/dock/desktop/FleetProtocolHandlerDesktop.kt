/*
 * A desktop protocol handler whose per-ship focus timestamps come from the given window manager's
 * windows.
 */
package fleet.dock.desktop

import fleet.dock.api.ShipId
import fleet.dock.impl.FleetProtocolHandlerImpl

import noria.windowManagement.api.WindowManager

class FleetProtocolHandlerDesktop(private val windowManager: WindowManager) : FleetProtocolHandlerImpl() {
  override fun getFocusTimestampMap(): Map<ShipId, Long> = getShipFocusTimestamps(windowManager)
}
