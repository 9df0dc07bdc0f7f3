// Stand-in for the dock runtime services the dock imports: single-instance lock, ship handlers,
// protocol handler, lifecycle reports, FUS, reporting restrictions, watchdog and the dock API.
package fleet.dock.impl

import fleet.bundles.PluginVersion
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.LifecycleReports
import fleet.dock.connectors.ShipLayerSelector
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.util.logging.KLoggers
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = KLoggers.logger("dock.services")

enum class ExclusivityResult { SUCCESS, REQUEST_SENT, FAILED }

/**
 * Holds the dock's lock file while [body] runs: SUCCESS for the first dock. A dock that finds the
 * lock held leaves its arguments as a request beside the lock (REQUEST_SENT), or FAILED when it
 * can't.
 */
suspend fun <T> withSingleInstanceLock(dockPaths: DockPaths, args: Array<String>, body: suspend (ExclusivityResult) -> T): T {
  val lockFile = dockPaths.getPath(DockPathKeys.lockPath)!!
  lockFile.parent.createDirectories()
  FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
    val lock = try {
      channel.tryLock()
    }
    catch (e: OverlappingFileLockException) {
      null
    }
    if (lock == null) {
      val sent = runCatching {
        lockFile.resolveSibling("request-${ProcessHandle.current().pid()}.args").writeText(args.joinToString("\n"))
      }
      return body(if (sent.isSuccess) ExclusivityResult.REQUEST_SENT else ExclusivityResult.FAILED)
    }
    try {
      return body(ExclusivityResult.SUCCESS)
    }
    finally {
      lock.release()
    }
  }
}

abstract class UnverifiedShipHandler : AbstractCoroutineContextElement(UnverifiedShipHandler) {
  companion object Key : CoroutineContext.Key<UnverifiedShipHandler>

  abstract suspend fun processUnverifiedShipDescriptor(shipId: ShipId, shipDescriptor: ShipDescriptor): Boolean?
}

abstract class ExpiredShipHandler : AbstractCoroutineContextElement(ExpiredShipHandler) {
  companion object Key : CoroutineContext.Key<ExpiredShipHandler>

  abstract suspend fun handleExpiredShipDescriptor(shipId: ShipId, shipDescriptor: ShipDescriptor)
}

abstract class ShipCompatibilityHandler : AbstractCoroutineContextElement(ShipCompatibilityHandler) {
  companion object Key : CoroutineContext.Key<ShipCompatibilityHandler>

  abstract suspend fun handleIncompatibleShipDescriptor(shipId: ShipId, shipDescriptor: ShipDescriptor, currentApiVersion: String)
}

/** Opens URLs in ships, choosing by the focus timestamps that the subclass reads. */
abstract class FleetProtocolHandlerImpl {
  abstract fun getFocusTimestampMap(): Map<ShipId, Long>

  /** Opens [url] in the running ship focused last, else in a new ship from [defaultShipDescriptor]. */
  fun handleUrl(url: String, shipScope: ShipScope, defaultShipDescriptor: ShipDescriptor): Ship {
    val running = shipScope.ships.value
    val ship = getFocusTimestampMap().entries.sortedByDescending { it.value }
                 .firstNotNullOfOrNull { (id, _) -> running[id]?.takeUnless { it.supervisor } }
               ?: shipScope.launchShip(defaultShipDescriptor, workspace = null)
    ship.open(url)
    return ship
  }
}

object DockLifecycleReports {
  /** Reports the app's start (with its startup time) and its stop around [block]. */
  suspend fun reportAppStartStop(fusApi: FusApi, appType: LifecycleReports.AppType, startupStatistics: DockStartupStatistics, block: suspend (CoroutineScope) -> Unit) {
    fusApi.logEvent("lifecycle", "app.start", mapOf("type" to appType.name, "startupMs" to System.currentTimeMillis() - startupStatistics.jvmStartTimeMs()))
    try {
      coroutineScope { block(this) }
    }
    finally {
      fusApi.logEvent("lifecycle", "app.stop", mapOf("type" to appType.name))
    }
  }
}

class ReportingRestrictions(val reportingEnabled: Boolean) : AbstractCoroutineContextElement(ReportingRestrictions) {
  companion object Key : CoroutineContext.Key<ReportingRestrictions>
}

suspend fun <T> withReportingRestrictions(reportingEnabled: Boolean, block: suspend CoroutineScope.() -> T): T =
  withContext(ReportingRestrictions(reportingEnabled), block)

/** FUS events go to the log, with the anonymized machine id, and only while reporting is enabled. Nothing is sent. */
suspend fun withMainFus(
  httpClientApi: HttpClientApi,
  regionUrlMapper: suspend (String) -> String,
  dockPaths: DockPaths,
  dockVersion: String,
  anonymizedMachineIdGenerator: () -> String,
  block: suspend (FusApi) -> Unit,
) {
  val enabled = coroutineContext[ReportingRestrictions]?.reportingEnabled ?: true
  val fusLogger = KLoggers.logger("fus")
  val fusApi = object : FusApi {
    override fun logEvent(group: String, eventId: String, data: Map<String, Any?>) {
      if (enabled) fusLogger.info { "FUS $group/$eventId $data (dock $dockVersion, machine ${anonymizedMachineIdGenerator()})" }
    }
  }
  logger.info { "FUS ${if (enabled) "enabled" else "disabled"}" }
  block(fusApi)
}

/**
 * Runs [body]; with a [timeout] above 0, quits the dock once no ship has run for that long.
 */
suspend fun <T> withWatchDog(shipScope: ShipScope, shutdown: DockExit, timeout: Long, body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val watchDog = if (timeout > 0) launch {
    shipScope.ships.map { it.isEmpty() }.distinctUntilChanged().collectLatest { empty ->
      if (empty) {
        delay(timeout)
        logger.info { "No ship ran for $timeout ms: quitting" }
        shutdown.quit()
      }
    }
  } else null
  try {
    body()
  }
  finally {
    watchDog?.cancel()
  }
}

/** Runs [action] with the dock's ship scope and recent ships; the ships stop when it returns. */
suspend fun withDockApi(
  apiModuleLayer: ModuleLayer,
  dockMetadata: DockMetadata,
  dockPaths: DockPaths,
  httpClientApi: HttpClientApi,
  localStorage: LocalStorage,
  dockVersion: String,
  machineId: Deferred<String>,
  regionUrlMapper: suspend (String) -> String,
  regionSettings: RegionSettings,
  knownServices: Set<ShipLayerSelector>,
  moduleLayerLoader: ModuleLayerLoader,
  action: suspend CoroutineScope.(ShipScope, RecentShips) -> Unit,
) {
  logger.info { "Dock API ${dockMetadata.apiVersion} (dock $dockVersion, region ${regionSettings.selectedRegionId}, services ${knownServices.map { it.name }})" }
  val shipScope = ShipScope(localStorage)
  try {
    withContext(shipScope) { action(shipScope, RecentShips(localStorage)) }
  }
  finally {
    shipScope.ships.value.keys.forEach(shipScope::stopShip)
  }
}
