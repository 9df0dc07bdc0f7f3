/*
 * Starts loading the shell environment in a child coroutine and hands the pending Deferred to the
 * trust manager step, so the load runs alongside later startup work instead of blocking it. Every
 * other parameter is forwarded unchanged, and the env deferred is added at the front of the
 * argument list.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.RunMode
import fleet.dock.metadata.DockMetadata
import fleet.util.async.track
import fleet.util.async.use
import noria.windowManagement.extensions.EventLoopContinuation
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Arguments go to desktopDockTrustManagerStep by position, and its order differs from this one:
 * localSettings comes before dockModuleLayersStorage and apiModuleLayer there, so changing either
 * signature means updating the call.
 */
internal suspend fun CoroutineScope.desktopDockShellEnvStep(
    distributionLayout: FleetDistributionLayout,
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
    dockModuleLayersStorage: DockModuleLayersStorage,
    apiModuleLayer: ModuleLayer,
    localSettings: Deferred<Map<String, String>>,
) {
    // Uses the default start, so loading begins right away; the block below receives this Deferred
    // as env, not the loaded value.
    async {
        ShellEnvLoader(distributionLayout)()
    }.track("shellEnv").use { env ->
        desktopDockTrustManagerStep(env, args, dockPaths, runMode, reportingEnabled, dockVersion, dockResources, userHome, shutdown, shipScopeDeferred, recentShipsDeferred, dockMetadata, dock, eventLoopContinuation, startupStatistics, localSettings, dockModuleLayersStorage, apiModuleLayer)
    }
}
