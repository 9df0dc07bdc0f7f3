/*
 * Runs the desktop dock's FUS setup and main run inside the block of withReportingRestrictions.
 * reportingEnabled goes only to that wrapper, and every other argument is forwarded to
 * desktopDockMainFusSetup by name and unchanged. Deferred inputs are not awaited here, so the
 * setup function decides which of them to await.
 */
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
import fleet.dock.impl.withReportingRestrictions
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import java.nio.file.Path
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import noria.windowManagement.extensions.EventLoopContinuation

/**
 * The parameters match desktopDockMainFusSetup's, plus reportingEnabled, but regionUrlMapper comes
 * last here rather than third, so callers passing arguments by position must follow this order.
 */
internal suspend fun desktopDockReportingMain(
  reportingEnabled: Boolean,
  httpClientApi: Deferred<HttpClientApi>,
  dockPaths: Deferred<DockPaths>,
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
  regionUrlMapper: suspend (String) -> String,
) {
  // reportingEnabled is the only input the wrapper receives, and the whole setup call below runs
  // inside its block.
  withReportingRestrictions(reportingEnabled) {
    // Named arguments keep the forwarding correct even though the two functions order
    // regionUrlMapper differently; a positional call would pass it in the wrong position.
    desktopDockMainFusSetup(
      httpClientApi = httpClientApi,
      dockPaths = dockPaths,
      regionUrlMapper = regionUrlMapper,
      dockVersion = dockVersion,
      dockResources = dockResources,
      userHome = userHome,
      shutdown = shutdown,
      args = args,
      normalizedArgs = normalizedArgs,
      shipScopeDeferred = shipScopeDeferred,
      recentShipsDeferred = recentShipsDeferred,
      localStorageCreationResult = localStorageCreationResult,
      dockMetadata = dockMetadata,
      runMode = runMode,
      dock = dock,
      eventLoopContinuation = eventLoopContinuation,
      startupStatistics = startupStatistics,
      env = env,
      localSettings = localSettings,
      keychain = keychain,
      trustManagerDeferred = trustManagerDeferred,
      dockModuleLayersStorage = dockModuleLayersStorage,
      apiModuleLayer = apiModuleLayer,
      machineId = machineId,
      regionSettings = regionSettings,
    )
  }
}
