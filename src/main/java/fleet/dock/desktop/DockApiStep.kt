/*
 * Acts as a startup step: when invoked with a coroutine scope, it waits for the metadata, paths,
 * HTTP client and local storage deferreds and hands them to withDockApi along with fixed settings.
 * A LicenseAgreementStep is built from the remaining constructor inputs and passed as the action,
 * so most parameters are simply forwarded. Each deferred it awaits must be completed elsewhere, or
 * invoke suspends until that happens.
 */
package fleet.dock.desktop

import fleet.bundles.LayerSelector
import fleet.bundles.frontendLayers
import fleet.bundles.workspaceLayers
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.connectors.toShipLayerSelector
import fleet.dock.impl.RunMode
import fleet.dock.impl.withDockApi
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import kotlin.reflect.KFunction
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Implements the suspend function type (CoroutineScope) -> Unit, so an instance can be used
 * wherever such a step is expected. shipScopeDeferred, recentShipsDeferred and filesToOpenDeferred
 * are not completed here; they go straight to the next step.
 */
internal class DockApiStep(
  private val dockMetadata: Deferred<DockMetadata>,
  private val dockPaths: Deferred<DockPaths>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val apiModuleLayer: ModuleLayer,
  private val dockVersion: String,
  private val machineId: Deferred<String>,
  private val regionUrlMapper: suspend (String) -> String,
  private val regionSettings: RegionSettings,
  private val shutdown: DockExit,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val anonymizedMachineIdGenerator: KFunction<String>,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val runMode: RunMode,
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val protocolHandler: Deferred<FleetProtocolHandlerDesktop>
) : suspend (CoroutineScope) -> Unit {

  override suspend operator fun invoke(doScope: CoroutineScope) {
    // The four awaits run one after another in argument order, and each suspends until its value
    // is ready, while machineId and the CompletableDeferreds pass through without being awaited.
    // knownServices merges the frontend and workspace layer selectors into a set, so a selector
    // found in both lists appears once.
    withDockApi(
      apiModuleLayer = apiModuleLayer,
      dockMetadata = dockMetadata.await(),
      dockPaths = dockPaths.await(),
      httpClientApi = httpClientApi.await(),
      localStorage = localStorageCreationResult.await().localStorage,
      dockVersion = dockVersion,
      machineId = machineId,
      regionUrlMapper = regionUrlMapper,
      regionSettings = regionSettings,
      knownServices = (frontendLayers + workspaceLayers).map(LayerSelector::toShipLayerSelector).toSet(),
      moduleLayerLoader = ModuleLayerLoader.production(),
      action = LicenseAgreementStep(
        localStorageCreationResult,
        dockMetadata,
        dockPaths,
        shutdown,
        shipScopeDeferred,
        recentShipsDeferred,
        anonymizedMachineIdGenerator,
        regionUrlMapper,
        dockVersion,
        args,
        normalizedArgs,
        runMode,
        filesToOpenDeferred,
        protocolHandler
      )
    )
  }
}
