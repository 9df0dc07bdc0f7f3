package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.RecentShip
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.api.getString
import fleet.dock.api.putString
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.desktop.os.ProtocolHandlers
import fleet.dock.impl.RunMode
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Logger named after this object's class, visible only in this file.
 */
private object WithShipsRecovery {
  val logger: KLogger = KLoggers.logger(WithShipsRecovery::class)
}

private val SHIPS_RECOVERY_KEY = LocalStorageKey("shipsRecovery", "1")
private val shipsSerializer = ListSerializer(RecentShip.serializer())

/**
 * Reopens, in the ship scope of the coroutine context, the ships saved at the last shutdown unless
 * files or URLs were asked for, in which case it opens those as the open-files and open-URLs
 * requests do, then runs [body] with a recovery whose saveState() saves the ships
 * running then into the ship scope's user storage.
 */
internal suspend fun withShipsRecovery(
  args: Array<String>,
  normalizedArgs: Deferred<Array<String>>,
  runMode: RunMode,
  filesToOpenDeferred: CompletableDeferred<List<String>>,
  protocolHandler: Deferred<FleetProtocolHandlerDesktop>,
  body: suspend (ShipsRecovery) -> Unit,
) {
  val shipScope = coroutineContext[ShipScope] ?: error("withShipsRecovery runs in a ship scope")
  val storage = shipScope.getUserState()
  val requested = normalizedArgs.await().filterNot { it.startsWith("-") } + filesToOpenDeferred.await()
  if (requested.isEmpty()) {
    val saved = storage.getString(SHIPS_RECOVERY_KEY)?.let { serialized ->
      runCatching { Json.decodeFromString(shipsSerializer, serialized) }.onFailure {
        WithShipsRecovery.logger.error(it) { "could not read saved ships: $serialized" }
      }.getOrNull()
    } ?: emptyList()
    saved.forEach { shipScope.launchShip(it.descriptor, it.workspace) }
    WithShipsRecovery.logger.info { "Reopened ${saved.size} ships" }
  }
  else {
    WithShipsRecovery.logger.info { "Ships not reopened: opening $requested" }
    // LicenseAgreementStep has stored the default ship descriptor by now: it is read back as stored
    val dockPaths = coroutineContext[DockPaths] ?: error("withShipsRecovery runs with the dock paths")
    val defaultShipDescriptor = getDefaultShipDescriptor(storage, null, dockPaths, autoUpdate = false)
    val recentShips = RecentShips(storage)
    val (urls, files) = requested.partition { it.startsWith("${ProtocolHandlers.URL_SCHEME}://") }
    openFiles(shipScope, recentShips, files, defaultShipDescriptor)
    openUrls(shipScope, recentShips, urls, defaultShipDescriptor, protocolHandler)
  }
  body(object : ShipsRecovery {
    override fun saveState() {
      val running = shipScope.ships.value.values.filterNot { it.supervisor }.map { RecentShip(it.descriptor, it.workspace) }
      storage.putString(SHIPS_RECOVERY_KEY, Json.encodeToString(shipsSerializer, running))
      WithShipsRecovery.logger.info { "Saved ${running.size} ships" }
    }
  })
}
