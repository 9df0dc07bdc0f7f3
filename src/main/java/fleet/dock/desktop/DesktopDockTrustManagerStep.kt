/*
 * Builds the trust manager in a lazily started child coroutine and passes its Deferred, along with
 * the shell environment deferred from the previous step, into the HTTP client step. Unlike the
 * shell environment load, nothing runs here until something downstream asks for the trust manager,
 * so startup pays for it only when it is needed. The remaining parameters are forwarded unchanged,
 * with the trust manager deferred placed first.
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
import fleet.util.async.track
import fleet.util.async.use
import noria.windowManagement.extensions.EventLoopContinuation
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * env arrives still pending, and this step never awaits it; it only passes env along, so loading
 * the shell environment and fetching the trust manager go on independently.
 */
internal suspend fun CoroutineScope.desktopDockTrustManagerStep(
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
    // Started lazily: the trust manager is only built once something awaits it
    async(start = CoroutineStart.LAZY) {
        fetchTrustManager()
    }.track("trust manager").use { trustManagerDeferred ->
        desktopDockHttpClientStep(trustManagerDeferred, env, args, dockPaths, runMode, reportingEnabled, dockVersion, dockResources, userHome, shutdown, shipScopeDeferred, recentShipsDeferred, dockMetadata, dock, eventLoopContinuation, startupStatistics, localSettings, dockModuleLayersStorage, apiModuleLayer)
    }
}
