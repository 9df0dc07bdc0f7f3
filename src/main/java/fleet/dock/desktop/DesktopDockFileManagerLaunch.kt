/*
 * Starts opening the file manager for the user's home directory in a concurrent child coroutine.
 * It then hands the resulting deferred to the protocol-handler launch, together with every other
 * startup input unchanged. Inputs stay deferred so the file manager, the protocol handler and the
 * rest of startup can overlap. The only value used up here is userHome, which nothing downstream
 * receives.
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

import java.nio.file.Path

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.EventLoopContinuation

import kotlin.reflect.KFunction

/**
 * Returns only after the use block over the file-manager deferred has finished, so that deferred
 * lives through the whole protocol-handler launch. Inputs that are still being computed arrive as
 * Deferred values, and plain values are used only for what is already known.
 */
internal suspend fun CoroutineScope.launchFileManager(
  userHome: Path,
  shutdown: Deferred<DockExit>,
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
  windowManager: Deferred<WindowManager>,
) {
  // The async block starts at once in this scope, so opening runs alongside the caller's other
  // work. The deferred is wrapped by track under the name fileManager.
  val fileManager = async { openFileManager(userHome) }.track("fileManager")
  // The lambda's fileManager is the deferred that use supplies, and it shadows the outer val of
  // the same name. It is passed on without being awaited, so downstream code decides when to wait
  // for it.
  fileManager.use { coroutineScope, fileManager ->
    coroutineScope.launchProtocolHandler(
      shutdown = shutdown,
      windowManager = windowManager,
      args = args,
      normalizedArgs = normalizedArgs,
      shipScopeDeferred = shipScopeDeferred,
      recentShipsDeferred = recentShipsDeferred,
      dockPaths = dockPaths,
      httpClientApi = httpClientApi,
      localStorageCreationResult = localStorageCreationResult,
      dockMetadata = dockMetadata,
      runMode = runMode,
      dock = dock,
      eventLoopContinuation = eventLoopContinuation,
      dockResources = dockResources,
      fusApi = fusApi,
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
      fileManager = fileManager,
    )
  }
}
