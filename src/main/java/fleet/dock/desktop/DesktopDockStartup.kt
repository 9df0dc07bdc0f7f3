/*
 * Runs the desktop dock's event loop by handing a long list of startup inputs, many of them still
 * pending as Deferred values, to runDockEventLoop. The only work done here is wrapping the event
 * handler registry and switching into it as the coroutine context. Every other input goes through
 * to the loop untouched.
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
import kotlin.reflect.KFunction
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.EventHandlerRegistryImpl
import noria.windowManagement.extensions.EventLoopContinuation

/**
 * Every parameter except eventHandlerRegistry is forwarded by name and unchanged.
 * eventHandlerRegistry reaches the loop only through the wrapper and the context. This function
 * awaits none of the Deferred inputs and completes none of the CompletableDeferred ones
 * (shipScopeDeferred, recentShipsDeferred, filesToOpenDeferred), so any waiting on them or
 * completing them happens outside its own body.
 */
internal suspend fun desktopDockStartup(
  eventHandlerRegistry: EventHandlerRegistryImpl,
  eventLoopContinuation: EventLoopContinuation,
  windowManager: Deferred<WindowManager>,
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
) {
  // The wrapper is built before entering withContext, so its construction runs in the caller's
  // context. It wraps the same registry instance that is installed as context below. Only this
  // wrapper, not the registry itself, is given to the event loop as eventHandler.
  val eventHandler = EventHandlerFunction(eventHandlerRegistry)
  // The event handler registry doubles as the coroutine context the event loop runs in.
  withContext(eventHandlerRegistry) {
    // Both the raw args and normalizedArgs are passed. The normalized form arrives as a Deferred,
    // so the event loop receives it without waiting for it. This function returns only once the
    // event loop returns.
    runDockEventLoop(
      eventLoopContinuation = eventLoopContinuation,
      windowManager = windowManager,
      eventHandler = eventHandler,
      fusApi = fusApi,
      startupStatistics = startupStatistics,
      shipScopeDeferred = shipScopeDeferred,
      localStorageCreationResult = localStorageCreationResult,
      dockMetadata = dockMetadata,
      dockPaths = dockPaths,
      env = env,
      localSettings = localSettings,
      httpClientApi = httpClientApi,
      shutdown = shutdown,
      keychain = keychain,
      anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
      fileManager = fileManager,
      trustManagerDeferred = trustManagerDeferred,
      dockModuleLayersStorage = dockModuleLayersStorage,
      apiModuleLayer = apiModuleLayer,
      dockVersion = dockVersion,
      machineId = machineId,
      regionUrlMapper = regionUrlMapper,
      regionSettings = regionSettings,
      recentShipsDeferred = recentShipsDeferred,
      args = args,
      normalizedArgs = normalizedArgs,
      runMode = runMode,
      filesToOpenDeferred = filesToOpenDeferred,
      protocolHandler = protocolHandler
    )
  }
}
