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
 * The outermost step of the chain. It takes the HTTP client through invoke rather than the
 * constructor and forwards it, together with the machine id, to DesktopDockProgramArgsStep.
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
  suspend operator fun invoke(
    scope: CoroutineScope,
    httpClientApi: Deferred<HttpClientApi>,
  ) {
    // loadMachineId starts immediately and runs while the argument and storage steps are set up.
    // Its result is String?, so every consumer must allow for a null id.
    val machineId = scope.async { loadMachineId() }.track("loadMachineId")
    // The block's receiver is passed on as the scope, so the rest of the chain runs nested inside
    // this use block.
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
