/*
 * Builds the HTTP client task and the machine-id task at the head of a chain of nested startup
 * steps. desktopDockHttpClientStep starts the client as a tracked Deferred. Inside its use block
 * it hands that Deferred to DesktopDockHttpClientStep, which starts fetchMachineId and passes both
 * Deferreds to DesktopDockProgramArgsStep, along with every value it was built with. Neither the
 * client nor the machine id is awaited here. Each step forwards unresolved Deferreds so later
 * steps decide when to wait, and each next step is invoked with the CoroutineScope that its use
 * block receives.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.net.httpClientApi
import fleet.util.async.async
import fleet.util.async.track
import fleet.util.async.use
import java.nio.file.Path
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import noria.windowManagement.extensions.EventLoopContinuation

/**
 * Holds every startup input unchanged so invoke can pass them on. The HTTP client is not a field:
 * it arrives as an invoke argument and becomes a field only in the next step.
 */
internal class DesktopDockHttpClientStep(
  private val args: Array<String>,
  private val dockPaths: Deferred<DockPaths>,
  private val runMode: RunMode,
  private val reportingEnabled: Boolean,
  private val dockVersion: String,
  private val dockResources: DesktopDockResources,
  private val userHome: Path,
  private val shutdown: Deferred<DockExit>,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val dock: DesktopDock,
  private val eventLoopContinuation: EventLoopContinuation,
  private val startupStatistics: DockStartupStatistics,
  private val env: Deferred<ShellEnv>,
  private val localSettings: Deferred<Map<String, String>>,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
) {
  /**
   * scope is used only to launch the machine-id task. The next step gets the use block's receiver
   * scope instead.
   */
  suspend operator fun invoke(
    scope: CoroutineScope,
    httpClientApi: Deferred<HttpClientApi>,
  ) {
    // fetchMachineId starts immediately and runs while the argument and storage steps are set up.
    val machineId = scope.async { fetchMachineId() }.track("loadMachineId")
    // The block receives the machine-id Deferred and passes it on unawaited, so a slow
    // fetchMachineId does not hold back the argument step.
    machineId.use { machineIdDeferred ->
      DesktopDockProgramArgsStep(
        args = args,
        dockPaths = dockPaths,
        runMode = runMode,
        httpClientApi = httpClientApi,
        reportingEnabled = reportingEnabled,
        dockVersion = dockVersion,
        dockResources = dockResources,
        userHome = userHome,
        shutdown = shutdown,
        shipScopeDeferred = shipScopeDeferred,
        recentShipsDeferred = recentShipsDeferred,
        dockMetadata = dockMetadata,
        dock = dock,
        eventLoopContinuation = eventLoopContinuation,
        startupStatistics = startupStatistics,
        env = env,
        localSettings = localSettings,
        trustManagerDeferred = trustManagerDeferred,
        dockModuleLayersStorage = dockModuleLayersStorage,
        apiModuleLayer = apiModuleLayer,
      ).invoke(scope = this, machineId = machineIdDeferred)
    }
  }
}

/**
 * Called on the scope that owns the startup tasks. It creates the HTTP client from two providers,
 * labels the task "httpClientApi", and runs DesktopDockHttpClientStep inside its use block with
 * the client Deferred as it.
 */
internal suspend fun CoroutineScope.desktopDockHttpClientStep(
    trustManagerDeferred: Deferred<TrustManager>,
    env: Deferred<ShellEnv>,
    args: Array<String>,
    dockPaths: Deferred<DockPaths>,
    runMode: RunMode,
    reportingEnabled: Boolean,
    dockVersion: String,
    dockResources: DesktopDockResources,
    userHome: Path,
    shutdown: Deferred<DockExit>,
    shipScopeDeferred: CompletableDeferred<ShipScope>,
    recentShipsDeferred: CompletableDeferred<RecentShips>,
    dockMetadata: Deferred<DockMetadata>,
    dock: DesktopDock,
    eventLoopContinuation: EventLoopContinuation,
    startupStatistics: DockStartupStatistics,
    localSettings: Deferred<Map<String, String>>,
    dockModuleLayersStorage: DockModuleLayersStorage,
    apiModuleLayer: ModuleLayer,
) {
    // httpClientApi receives lambdas, not values, so the shell environment and the trust manager
    // are awaited only when it calls those providers.
    httpClientApi(
        {
            env.await()
        },
        {
            // Awaiting here can be what first starts the lazy trust manager.
            trustManagerDeferred.await()
        },
    ).async().track("httpClientApi").use {
        // The arguments are positional and must match the constructor order exactly. env and
        // trustManagerDeferred also go to the class, so the client providers and later steps share
        // the same Deferreds.
        DesktopDockHttpClientStep(args, dockPaths, runMode, reportingEnabled, dockVersion, dockResources, userHome, shutdown, shipScopeDeferred, recentShipsDeferred, dockMetadata, dock, eventLoopContinuation, startupStatistics, env, localSettings, trustManagerDeferred, dockModuleLayersStorage, apiModuleLayer).invoke(this, it)
    }
}
