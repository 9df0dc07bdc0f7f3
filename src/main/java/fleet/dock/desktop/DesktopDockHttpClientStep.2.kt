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
import fleet.net.httpClientApi
import fleet.util.async.async
import fleet.util.async.track
import noria.windowManagement.extensions.EventLoopContinuation
import java.nio.file.Path
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Links the HTTP client into startup and runs every later step inside it. All parameters are
 * forwarded to the resource step unchanged.
 */
internal suspend fun CoroutineScope.desktopDockHttpClientStep(
    trustManagerDeferred: Deferred<TrustManager?>,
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
    httpClientApi(
        {
            // This is a lambda, not a value, so the client waits for the shell environment only
            // when it asks for it.
            env.await()
        },
        {
            // Awaiting here can be what first starts the lazy trust manager. The result may be
            // null.
            trustManagerDeferred.await()
        },
    ).async().track("httpClientApi").use {
        // This call runs inside the block, so the rest of startup happens while the HTTP client
        // wrapper is in scope.
        desktopDockResourceUseStep(args, dockPaths, runMode, reportingEnabled, dockVersion, dockResources, userHome, shutdown, shipScopeDeferred, recentShipsDeferred, dockMetadata, dock, eventLoopContinuation, startupStatistics, env, localSettings, trustManagerDeferred, dockModuleLayersStorage, apiModuleLayer)
    }
}
