package fleet.dock.desktop

import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlinx.coroutines.Deferred
import noria.windowManagement.api.Event
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.OpenFilesRequest
import noria.windowManagement.extensions.OpenUrlsRequest
import noria.windowManagement.extensions.files
import noria.windowManagement.extensions.urls

/**
 * Opens each file in the running ship whose workspace holds it, else in a new ship from the
 * default descriptor with the file's directory as its workspace, and records the ship as recent.
 */
internal fun handleOpenFilesRequest(
  shipScope: ShipScope,
  recentShips: RecentShips,
  request: Event<OpenFilesRequest>,
  defaultShipDescriptor: ShipDescriptor,
  windowManager: WindowManager,
) = openFiles(shipScope, recentShips, request.files, defaultShipDescriptor)

/** The loop of [handleOpenFilesRequest], for files that come without an event. */
internal fun openFiles(shipScope: ShipScope, recentShips: RecentShips, files: List<String>, defaultShipDescriptor: ShipDescriptor) {
  for (file in files) {
    val path = Path.of(file).toAbsolutePath().normalize()
    val ship = shipScope.ships.value.values.firstOrNull { ship -> !ship.supervisor && ship.workspace?.let { path.startsWith(it) } == true }
               ?: shipScope.launchShip(defaultShipDescriptor, workspace = (if (path.isDirectory()) path else path.parent).toString())
    ship.open(path.toString())
    recentShips.record(ship.descriptor, ship.workspace)
  }
}

/**
 * Hands each URL to the protocol handler, which opens it in the ship focused last or in a new one
 * from the default descriptor, and records that ship as recent.
 */
internal suspend fun handleOpenUrlsRequest(
  shipScope: ShipScope,
  recentShips: RecentShips,
  api: HttpClientApi,
  request: Event<OpenUrlsRequest>,
  defaultShipDescriptor: ShipDescriptor,
  protocolHandler: Deferred<FleetProtocolHandlerDesktop>,
  windowManager: WindowManager,
) = openUrls(shipScope, recentShips, request.urls, defaultShipDescriptor, protocolHandler)

/** The loop of [handleOpenUrlsRequest], for URLs that come without an event. */
internal suspend fun openUrls(
  shipScope: ShipScope,
  recentShips: RecentShips,
  urls: List<String>,
  defaultShipDescriptor: ShipDescriptor,
  protocolHandler: Deferred<FleetProtocolHandlerDesktop>,
) {
  val handler = protocolHandler.await()
  for (url in urls) {
    val ship = handler.handleUrl(url, shipScope, defaultShipDescriptor)
    recentShips.record(ship.descriptor, ship.workspace)
  }
}
