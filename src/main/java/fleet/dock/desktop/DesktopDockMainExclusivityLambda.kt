/*
 * Turns the result of an exclusivity check into either a full desktop dock startup or a graceful
 * exit of the event loop. On SUCCESS it launches three independent coroutines in the caller's
 * scope: heap-dump setup, font registration and the dock icon. It then registers a
 * DockEventHandler and runs desktopDockStartup while that registration is open. The handler and
 * the startup share the same registry and the same filesToOpenDeferred.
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
import fleet.dock.impl.ExclusivityResult
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.util.os.Os

import javax.net.ssl.TrustManager

import kotlin.reflect.KFunction

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.EventHandlerRegistryImpl
import noria.windowManagement.extensions.EventLoopContinuation

/**
 * Holds the startup dependencies as constructor fields, mostly as Deferred values, so building the
 * instance waits for none of them. invoke only routes these fields into the handler and the
 * startup call; waiting happens wherever they are awaited.
 */
internal class DesktopDockMainExclusivityLambda(
  private val dock: DesktopDock,
  private val eventLoopContinuation: EventLoopContinuation,
  private val dockPaths: Deferred<DockPaths>,
  private val windowManager: Deferred<WindowManager>,
  private val dockResources: DesktopDockResources,
  private val shutdown: DockExit,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val protocolHandler: Deferred<FleetProtocolHandlerDesktop>,
  private val fusApi: FusApi,
  private val startupStatistics: DockStartupStatistics,
  private val env: Deferred<ShellEnv>,
  private val localSettings: Deferred<Map<String, String>>,
  private val keychain: Deferred<KeychainApi?>,
  private val anonymizedMachineIdGenerator: KFunction<String>,
  private val fileManager: Deferred<FileManager>,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
  private val dockVersion: String,
  private val machineId: Deferred<String>,
  private val regionUrlMapper: suspend (String) -> String,
  private val regionSettings: RegionSettings,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val runMode: RunMode,
) {
  // Being an operator invoke, an instance is called like a function with a scope and a result. On
  // SUCCESS the call suspends until desktopDockStartup returns and the handler registration is
  // closed.
  suspend operator fun invoke(scope: CoroutineScope, exclusivity: ExclusivityResult) {
    when (exclusivity) {
      ExclusivityResult.SUCCESS -> {
        // Launched rather than called, so startup below does not wait on it. Passing the Deferred
        // paths moves any wait for them into this child coroutine.
        scope.launch { configureHeapDump(dockPaths = dockPaths) }
        // Runs on Dispatchers.IO, so blocking work here does not hold the scope's own dispatcher.
        // It runs concurrently with the icon job and the startup.
        scope.launch(context = Dispatchers.IO) { registerFonts(windowManager = windowManager, dockResources = dockResources) }
        scope.launch(
          context = Dispatchers.IO,
        ) {
          // Like the font job, it is a separate IO coroutine with no ordering against the other
          // launches or desktopDockStartup.
          dock.applyAppDockIcon(
            windowManager = windowManager,
            dockResources = dockResources
          )
        }

        // The event handler is registered into this registry, and desktopDockStartup receives this
        // same instance.
        val eventHandlerRegistry = EventHandlerRegistryImpl()

        // On macOS the files to open arrive later through an event; elsewhere there are none
        val filesToOpenDeferred: CompletableDeferred<List<String>> = when (Os.type) {
          // Left incomplete, so anything awaiting it suspends until the value is supplied. On the
          // other platforms it is created already completed with an empty list, so an await
          // returns [] at once.
          Os.Type.MacOS -> CompletableDeferred<List<String>>()
          else -> CompletableDeferred<List<String>>(value = emptyList())
        }

        // The event handler is registered before desktopDockStartup runs, and the registration is
        // cancelled once it returns.
        with(dock) {
          // Inside with(dock), DockEventHandler and desktopDockStartup resolve against dock.
          // Passing the handler the same filesToOpenDeferred and scope as the startup lets the
          // handler and the startup work on one shared value.
          eventHandlerRegistry.registerHandler(handler = DockEventHandler(
            shutdown = shutdown,
            filesToOpenDeferred = filesToOpenDeferred,
            scope = scope,
            localStorageCreationResult = localStorageCreationResult,
            dockMetadata = dockMetadata,
            dockPaths = dockPaths,
            shipScopeDeferred = shipScopeDeferred,
            recentShipsDeferred = recentShipsDeferred,
            windowManager = windowManager,
            httpClientApi = httpClientApi,
            protocolHandler = protocolHandler
          )).use {
          // Runs inside use, so the registration is closed on a normal return and also when this
          // call throws or is cancelled.
          desktopDockStartup(
            eventHandlerRegistry = eventHandlerRegistry,
            eventLoopContinuation = eventLoopContinuation,
            windowManager = windowManager,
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
            protocolHandler = protocolHandler,
          )
        } }
      }
      // Any result other than SUCCESS skips all launches and startup, so nothing is started in
      // scope on this path.
      ExclusivityResult.REQUEST_SENT, ExclusivityResult.FAILED -> {
        // This is the branch's only action, so the event loop is ended without any dock work
        // having begun.
        eventLoopContinuation.exitGracefully()
      }
    }
  }
}
