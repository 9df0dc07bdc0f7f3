package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.impl.withMainFus
import fleet.dock.impl.fus.MachineIdManager
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import java.nio.file.Path
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import noria.windowManagement.extensions.EventLoopContinuation

/**
 * Suspends until httpClientApi and dockPaths complete. Every other deferred input passes through
 * unawaited, so runDockMain decides when to wait on it. dockPaths goes in twice: resolved for
 * withMainFus and still deferred for the block.
 */
internal suspend fun desktopDockMainFusSetup(
  httpClientApi: Deferred<HttpClientApi>,
  dockPaths: Deferred<DockPaths>,
  regionUrlMapper: suspend (String) -> String,
  dockVersion: String,
  dockResources: DesktopDockResources,
  userHome: Path,
  shutdown: Deferred<DockExit>,
  args: Array<String>,
  normalizedArgs: Deferred<Array<String>>,
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  dockMetadata: Deferred<DockMetadata>,
  runMode: RunMode,
  dock: DesktopDock,
  eventLoopContinuation: EventLoopContinuation,
  startupStatistics: DockStartupStatistics,
  env: Deferred<ShellEnv>,
  localSettings: Deferred<Map<String, String>>,
  keychain: Deferred<KeychainApi?>,
  trustManagerDeferred: Deferred<TrustManager>,
  dockModuleLayersStorage: DockModuleLayersStorage,
  apiModuleLayer: ModuleLayer,
  machineId: Deferred<String>,
  regionSettings: RegionSettings,
) {
  // one generator instance is shared by the FUS setup and the main block
  val anonymizedMachineIdGenerator = MachineIdManager::getAnonymizedMachineId
  // Kotlin evaluates arguments left to right, so both awaits finish before withMainFus runs, and
  // withMainFus hands its FusApi to the block. If either deferred fails, await rethrows and neither
  // call is made.
  withMainFus(
    httpClientApi.await(),
    regionUrlMapper,
    dockPaths.await(),
    dockVersion,
    anonymizedMachineIdGenerator,
  ) { fusApi ->
    dock.runDockMain(
      dockResources = dockResources,
      userHome = userHome,
      shutdown = shutdown,
      args = args,
      normalizedArgs = normalizedArgs,
      shipScopeDeferred = shipScopeDeferred,
      recentShipsDeferred = recentShipsDeferred,
      dockPaths = dockPaths,
      httpClientApi = httpClientApi,
      localStorageCreationResult = localStorageCreationResult,
      runMode = runMode,
      eventLoopContinuation = eventLoopContinuation,
      startupStatistics = startupStatistics,
      env = env,
      localSettings = localSettings,
      keychain = keychain,
      anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
      trustManagerDeferred = trustManagerDeferred,
      dockModuleLayersStorage = dockModuleLayersStorage,
      apiModuleLayer = apiModuleLayer,
      dockVersion = dockVersion,
      machineId = machineId,
      regionUrlMapper = regionUrlMapper,
      regionSettings = regionSettings,
      dockMetadata = dockMetadata,
      fusApi = fusApi,
    )
  }
}
