/*
 * Starts the desktop dock by building a window manager as a tracked asynchronous resource, then
 * passing it with every startup dependency to launchFileManager. The render mode property chooses
 * between the Skiko manager, which is initialized inside a tracing span and warmed up on the IO
 * dispatcher, and a fake headless manager. Most inputs arrive as Deferred values and are passed on
 * without being awaited here.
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
import fleet.tracing.span
import fleet.util.async.async
import fleet.util.async.resource
import fleet.util.async.track
import java.nio.file.Path
import javax.net.ssl.TrustManager
import kotlin.reflect.KFunction
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import noria.windowManagement.extensions.EventLoopContinuation
import noria.windowManagement.impl.FakeWindowManager
import noria.windowManagement.impl.skiko.AwtSkikoWindowManager

/**
 * The function returns only after the block given to windowManager.use has returned.
 */
internal suspend fun DesktopDock.runDockMain(
  dockResources: DesktopDockResources,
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
  eventLoopContinuation: EventLoopContinuation,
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
  fusApi: FusApi,
) {
  // the window manager implementation is picked by the noria.render.mode system property
  val windowManager = track(async(resource {
    // Any value other than skiko or headless, including an unset property (null), fails startup
    // with an error instead of falling back to a default.
    when (val renderMode = System.getProperty(NORIA_RENDER_MODE)) {
      "skiko" -> {
        val windowManager = AwtSkikoWindowManager
        // The span body is awaited inline, so initialization finishes before it.invoke below
        // passes the manager on.
        span(name = "windowManager.init", code = {
          WindowManagerInit(dockResources, windowManager, fusApi)()
        })
        // Warmup runs as a child coroutine that is not awaited, so it overlaps the file manager
        // launch; runInterruptible lets cancellation interrupt the blocking warmup thread.
        launch(Dispatchers.IO) {
          runInterruptible(block = WindowManagerWarmupSpan(windowManager))
        }
        it.invoke(windowManager)
      }
      "headless" -> {
        // The fake manager is initialized with the Skiko library directory as a string path, and
        // this branch starts no warmup.
        FakeWindowManager.init(dockResources.skikoLibraryDirectory.toString())
        it.invoke(FakeWindowManager)
      }
      else -> error("Unsupported noria.render.mode: \"$renderMode")
    }
  }), "windowManager")
  // launchFileManager receives the window manager only after the chosen branch has produced it.
  windowManager.use {
    // The final argument is the manager from whichever branch ran, and the dock receiver is
    // forwarded as this@runDockMain.
    launchFileManager(userHome, shutdown, args, normalizedArgs, shipScopeDeferred, recentShipsDeferred, dockPaths, httpClientApi, localStorageCreationResult, dockMetadata, runMode, this@runDockMain, eventLoopContinuation, dockResources, fusApi, startupStatistics, env, localSettings, keychain, anonymizedMachineIdGenerator, trustManagerDeferred, dockModuleLayersStorage, apiModuleLayer, dockVersion, machineId, regionUrlMapper, regionSettings, it)
  }
}
