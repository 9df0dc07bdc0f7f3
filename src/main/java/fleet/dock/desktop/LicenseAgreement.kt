package fleet.dock.desktop

import fleet.dock.api.DockApi
import fleet.dock.api.DockExit
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.RunMode
import fleet.dock.impl.license.LicenseServer
import fleet.net.HttpClientApi
import fleet.util.logging.KLoggers
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KFunction
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

private val logger = KLoggers.logger {}

/**
 * The dock as it runs once the licence agreement is accepted.
 */
class CompletedDock(val api: DockApi)

/**
 * Asks the licence server of the selected region, at the URL that [licenseCheckUrlMapper] maps,
 * with the anonymized machine id; the dock is completed only when the server accepts.
 */
class RegionLicenseApi(
  private val licenseCheckUrlMapper: suspend (String) -> String,
  private val machineIdGenerator: KFunction<String>,
  private val completeDock: suspend (region: String, httpClientApi: HttpClientApi) -> CompletedDock,
) {
  suspend fun requestLicense(): CompletedDock? {
    val region = RegionSettings().selectedRegionId
    val httpClientApi = coroutineContext[HttpClientApi] ?: error("the licence check needs the HTTP client of the dock context")
    val answer = LicenseServer.check(httpClientApi, licenseCheckUrlMapper(LicenseServer.checkUrl), machineIdGenerator.call())
    if (!answer.accepted) {
      logger.info { "License agreement wasn't accepted in region $region: ${answer.reason}" }
      return null
    }
    return completeDock(region, httpClientApi)
  }
}

/**
 * Runs the licence step: the dock API starts in [registrationScope] only when the licence is
 * granted; otherwise the dock quits.
 */
suspend fun withLicenseAgreement(
  registrationScope: ShipScope,
  defaultShipDescriptor: ShipDescriptor,
  shutdown: DockExit,
  localStorage: LocalStorage,
  licenseApi: suspend () -> RegionLicenseApi,
) {
  logger.info { "Licence agreement for ${defaultShipDescriptor.shipBundleDescriptor.name} ${defaultShipDescriptor.shipBundleDescriptor.version.version}" }
  val completedDock = licenseApi().requestLicense()
  if (completedDock == null) {
    shutdown.quit()
    return
  }
  completedDock.api.start(registrationScope)
}

/**
 * The dock API past the licence step: it runs the dock's startup in the given ship scope.
 */
internal class DockApiImpl(
  private val globalStorage: LocalStorage,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val anonymizedMachineIdGenerator: KFunction<String>,
  val region: String,
  val httpClientApi: HttpClientApi,
  private val dockVersion: String,
  private val regionUrlMapper: suspend (String) -> String,
  private val shutdown: DockExit,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val runMode: RunMode,
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val protocolHandler: Deferred<FleetProtocolHandlerDesktop>,
) : DockApi {
  override suspend fun start(shipScope: ShipScope) {
    withContext(shipScope) {
      dockStartup(
        args, normalizedArgs, runMode, filesToOpenDeferred, protocolHandler, shipScope, shutdown, shipScopeDeferred,
        recentShipsDeferred, RecentShips(globalStorage), anonymizedMachineIdGenerator, regionUrlMapper, dockVersion,
      )
    }
  }
}
