/*
 * Adds the program-arguments task between the machine-id step and the local-storage step. invoke
 * launches resolveProgramArguments on the raw args and labels the task "getProgramArguments".
 * Inside the use block it builds DesktopDockLocalStorageStep from the stored fields plus the
 * machine-id Deferred it received. It then passes the normalized-arguments Deferred to that step's
 * invoke. The raw args travel on as well, so later code sees both forms.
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
 * Mirrors the fields of DesktopDockHttpClientStep, with httpClientApi added as a field. The
 * machine id still arrives only through invoke.
 */
internal class DesktopDockProgramArgsStep(
  private val args: Array<String>,
  private val dockPaths: Deferred<DockPaths>,
  private val runMode: RunMode,
  private val httpClientApi: Deferred<HttpClientApi>,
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
   * machineId goes into the next step's constructor without being awaited, so fetchMachineId may
   * still be running when the local-storage task starts.
   */
  suspend operator fun invoke(
    scope: CoroutineScope,
    machineId: Deferred<String>,
  ) {
    // resolveProgramArguments starts as its own coroutine. The Deferred is handed on rather than its
    // result, so later consumers choose when to wait for normalized arguments.
    val programArgs = scope.async {
      // Works on the raw args captured at construction. The same array is also forwarded unchanged
      // as args.
      resolveProgramArguments(args)
    }.track("getProgramArguments")
    // The next step is invoked with the use block's receiver scope, so its storage task is
    // launched in that scope.
    programArgs.use { normalizedArgs ->
      DesktopDockLocalStorageStep(
        dockPaths = dockPaths,
        runMode = runMode,
        httpClientApi = httpClientApi,
        reportingEnabled = reportingEnabled,
        dockVersion = dockVersion,
        dockResources = dockResources,
        userHome = userHome,
        shutdown = shutdown,
        args = args,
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
        machineId = machineId,
      ).invoke(scope = this, normalizedArgs = normalizedArgs)
    }
  }
}
