/*
 * Waits for the dock paths and the normalized arguments, takes the single-instance lock with them,
 * and inside the lock builds DesktopDockMainExclusivityLambda from every other input and invokes
 * it with the lock's exclusivity value. Only those two deferreds are awaited here. The others pass
 * through still pending, so their producers keep running while the lock is taken, and the
 * exclusivity lambda awaits each one when it needs it.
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
import fleet.dock.impl.withSingleInstanceLock
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import javax.net.ssl.TrustManager
import kotlin.reflect.KFunction
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.EventLoopContinuation

/**
 * Runs the single-instance check and hands its outcome to DesktopDockMainExclusivityLambda; the
 * instance lock is held until that returns.
 */
internal suspend fun CoroutineScope.launchedProtocolHandlerBody(
  args: Array<String>,
  normalizedArgs: Deferred<Array<String>>,
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  dockPaths: Deferred<DockPaths>,
  httpClientApi: Deferred<HttpClientApi>,
  localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  dockMetadata: Deferred<DockMetadata>,
  dockExit: DockExit,
  runMode: RunMode,
  dock: DesktopDock,
  eventLoopContinuation: EventLoopContinuation,
  windowManager: Deferred<WindowManager>,
  dockResources: DesktopDockResources,
  fusApi: FusApi,
  startupStatistics: DockStartupStatistics,
  env: Deferred<ShellEnv>,
  localSettings: Deferred<Map<String, String>>,
  keychain: Deferred<KeychainApi?>,
  anonymizedMachineIdGenerator: KFunction<String>,
  fileManager: Deferred<FileManager>,
  trustManagerDeferred: Deferred<TrustManager>,
  dockModuleLayersStorage: DockModuleLayersStorage,
  apiModuleLayer: ModuleLayer,
  dockVersion: String,
  machineId: Deferred<String>,
  regionUrlMapper: suspend (String) -> String,
  regionSettings: RegionSettings,
  protocolHandler: Deferred<FleetProtocolHandlerDesktop>,
) {
  // Both awaits finish before the lock is requested, so a failed paths or arguments deferred
  // rethrows here and no lock is taken. The constructor arguments are positional, so they follow
  // the lambda's own parameter order rather than this function's, and must be kept in step with
  // it.
  withSingleInstanceLock(dockPaths.await(), normalizedArgs.await()) { exclusivity ->
    DesktopDockMainExclusivityLambda(
      dock, eventLoopContinuation, dockPaths, windowManager, dockResources, dockExit, localStorageCreationResult, dockMetadata,
      shipScopeDeferred, recentShipsDeferred, httpClientApi, protocolHandler, fusApi, startupStatistics, env, localSettings, keychain,
      anonymizedMachineIdGenerator, fileManager, trustManagerDeferred, dockModuleLayersStorage, apiModuleLayer, dockVersion, machineId,
      regionUrlMapper, regionSettings, args, normalizedArgs, runMode,
    )(this, exclusivity)
  }
}
