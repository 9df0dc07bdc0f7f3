/*
 * Awaits the window manager, then starts the event loop through the given continuation with the
 * supplied event handler. It also hands the loop a block that reports app start and stop. The
 * three leading parameters feed only the loop itself. Every other parameter is passed on,
 * unchanged, to reportAppStartStop. Because the body is an expression inside with, the function
 * returns what runEventLoop returns.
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
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.EventLoopContinuation

import kotlin.reflect.KFunction

/**
 * After the first three parameters, the list mirrors reportAppStartStop's parameters in the same
 * order. A parameter added there must be added here and to the call below at the same position.
 */
internal suspend fun runDockEventLoop(
  eventLoopContinuation: EventLoopContinuation,
  windowManager: Deferred<WindowManager>,
  eventHandler: (Event<*>) -> EventHandlerResult,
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
) = with(eventLoopContinuation) {
  // The await suspends before the loop starts. If the window manager deferred completes
  // exceptionally, await rethrows that exception and runEventLoop is never called.
  runEventLoop(windowManager.await(), eventHandler) {
    // All arguments are positional. Several neighbouring parameters are Deferred values, so a
    // reordering could still compile while putting a value in the wrong slot.
    reportAppStartStop(fusApi,
                       startupStatistics,
                       shipScopeDeferred,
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
                       protocolHandler)
  }
}
