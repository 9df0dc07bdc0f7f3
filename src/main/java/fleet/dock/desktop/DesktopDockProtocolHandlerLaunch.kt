/*
 * Waits for the shutdown deferred, then sets up a lazily created protocol handler and runs the
 * protocol-handler body with it, passing every other startup input on unchanged. The order
 * matters: nothing after the await runs until shutdown has produced its DockExit. Handler creation
 * is put off further, until something starts or awaits that deferred.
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
import fleet.util.async.track
import fleet.util.async.use

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.EventLoopContinuation

import kotlin.reflect.KFunction

internal suspend fun CoroutineScope.launchProtocolHandler(
  shutdown: Deferred<DockExit>,
  windowManager: Deferred<WindowManager>,
  args: Array<String>,
  normalizedArgs: Deferred<Array<String>>,
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  dockPaths: Deferred<DockPaths>,
  httpClientApi: Deferred<HttpClientApi>,
  localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  dockMetadata: Deferred<DockMetadata>,
  runMode: RunMode,
  dock: DesktopDock,
  eventLoopContinuation: EventLoopContinuation,
  dockResources: DesktopDockResources,
  fusApi: FusApi,
  startupStatistics: DockStartupStatistics,
  env: Deferred<ShellEnv>,
  localSettings: Deferred<Map<String, String>>,
  keychain: Deferred<KeychainApi?>,
  anonymizedMachineIdGenerator: KFunction<String>,
  trustManagerDeferred: Deferred<TrustManager>,
  dockModuleLayersStorage: DockModuleLayersStorage,
  apiModuleLayer: ModuleLayer,
  dockVersion: String,
  machineId: Deferred<String>,
  regionUrlMapper: suspend (String) -> String,
  regionSettings: RegionSettings,
  fileManager: Deferred<FileManager>,
) {
  // Suspends here until shutdown completes. If it never completes, nothing below runs; if it
  // fails, the exception comes out of await and no handler is created. The result is passed on as
  // a plain value, not a deferred.
  val dockExit = shutdown.await()
  // With CoroutineStart.LAZY, createProtocolHandler does not run when async is called, only once
  // the deferred is started or awaited. windowManager is passed in still deferred, so creation can
  // wait for it inside the coroutine.
  val protocolHandler = async(start = CoroutineStart.LAZY) { createProtocolHandler(windowManager) }.track("protocolHandler")
  // Unlike the file-manager launch, this use takes a one-argument lambda, and whatever it supplies
  // as handler becomes the protocolHandler argument. fileManager and windowManager still reach the
  // body as deferred values.
  protocolHandler.use { handler ->
    launchedProtocolHandlerBody(
      args = args,
      normalizedArgs = normalizedArgs,
      shipScopeDeferred = shipScopeDeferred,
      recentShipsDeferred = recentShipsDeferred,
      dockPaths = dockPaths,
      httpClientApi = httpClientApi,
      localStorageCreationResult = localStorageCreationResult,
      dockMetadata = dockMetadata,
      dockExit = dockExit,
      runMode = runMode,
      dock = dock,
      eventLoopContinuation = eventLoopContinuation,
      windowManager = windowManager,
      dockResources = dockResources,
      fusApi = fusApi,
      startupStatistics = startupStatistics,
      env = env,
      localSettings = localSettings,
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
      protocolHandler = handler,
    )
  }
}
