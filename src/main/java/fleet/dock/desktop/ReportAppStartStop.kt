package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.connectors.LifecycleReports
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.DockLifecycleReports
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

import noria.windowManagement.api.FileManager

import kotlin.reflect.KFunction

/**
 * Bundles every argument, unchanged and in declared order, into a SupervisorShipApiStart and hands it
 * to the shared lifecycle reporter tagged as the Desktop app type. The Deferred parameters are
 * passed on without being awaited, so this function never waits on any of them itself. Any waiting
 * happens inside the reporter, and the result of this function is whatever that reporter returns.
 * The constructor arguments are positional. A parameter added here must go into SupervisorShipApiStart
 * at the same position, and into runDockEventLoop's signature and call, or the values shift onto
 * the wrong slots.
 */
internal suspend fun reportAppStartStop(
  fusApi: FusApi,
  startupStatistics: DockStartupStatistics,
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  dockMetadata: Deferred<DockMetadata>,
  dockPaths: Deferred<DockPaths>,
  env: Deferred<ShellEnv>,
  localSettings: Deferred<Map<String, String>>,
  httpClientApi: Deferred<HttpClientApi>,
  shutdown: DockExit,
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
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  args: Array<String>,
  normalizedArgs: Deferred<Array<String>>,
  runMode: RunMode,
  filesToOpenDeferred: CompletableDeferred<List<String>>,
  protocolHandler: Deferred<FleetProtocolHandlerDesktop>,
) = DockLifecycleReports.reportAppStartStop(fusApi, LifecycleReports.AppType.Desktop, startupStatistics, SupervisorShipApiStart(shipScopeDeferred,
                                                                                                                             localStorageCreationResult,
                                                                                                                             dockMetadata,
                                                                                                                             dockPaths,
                                                                                                                             env,
                                                                                                                             localSettings,
                                                                                                                             httpClientApi,
                                                                                                                             shutdown,
                                                                                                                             keychain,
                                                                                                                             anonymizedMachineIdGenerator,
                                                                                                                             fileManager,
                                                                                                                             trustManagerDeferred,
                                                                                                                             dockModuleLayersStorage,
                                                                                                                             apiModuleLayer,
                                                                                                                             dockVersion,
                                                                                                                             machineId,
                                                                                                                             regionUrlMapper,
                                                                                                                             regionSettings,
                                                                                                                             recentShipsDeferred,
                                                                                                                             args,
                                                                                                                             normalizedArgs,
                                                                                                                             runMode,
                                                                                                                             filesToOpenDeferred,
                                                                                                                             protocolHandler))
