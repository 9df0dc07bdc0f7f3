/*
 * Maps each owned window to its ship id and focus timestamp, but returns an empty map whenever
 * FLEET_OLD is set.
 */
@file:JvmName("FleetProtocolHandlerDesktopKt")

package fleet.dock.desktop

import fleet.dock.api.ShipId

import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.WindowPropertyKeys
import noria.windowManagement.extensions.getOrNull
import noria.windowManagement.extensions.windows

fun getShipFocusTimestamps(windowManager: WindowManager): Map<ShipId, Long> =
  if (System.getenv()["FLEET_OLD"] != null) {
    emptyMap()
  }
  else {
    windowManager.windows.mapNotNull { window ->
      val windowOwner = window.get(WindowPropertyKeys.ownerId)?.getOrNull()
      windowOwner?.let {
        // A missing focus timestamp counts as 0. If two windows share an owner, toMap keeps the
        // later one.
        ShipId(it) to (window.get(WindowPropertyKeys.focusTimestamp) ?: 0L)
      }
    }.toMap()
  }
