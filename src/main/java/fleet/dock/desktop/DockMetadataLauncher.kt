/*
 * Starts loading dock metadata in a coroutine of the receiver scope and, without waiting for it,
 * hands the resulting Deferred to dockPathsLauncher with every other startup value. The metadata
 * work overlaps with the later stages, so any stage that reads the metadata must await it first.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.RunMode
import fleet.util.async.track
import fleet.util.async.use
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import noria.windowManagement.extensions.EventLoopContinuation

/**
 * Every parameter is forwarded unchanged by name, so the callee's different parameter order, with
 * shutdown before shipScopeDeferred, has no effect.
 */
internal suspend fun CoroutineScope.dockMetadataLauncher(
  distributionLayout: FleetDistributionLayout,
  dockVersion: String,
  logsDirectoryPath: Path,
  args: Array<String>,
  runMode: RunMode,
  reportingEnabled: Boolean,
  dockResources: DesktopDockResources,
  userHome: Path,
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  desktopDock: DesktopDock,
  eventLoopContinuation: EventLoopContinuation,
  startupStatistics: DockStartupStatistics,
  dockModuleLayersStorage: DockModuleLayersStorage,
  apiModuleLayer: ModuleLayer,
  shutdown: Deferred<DockExit>,
): Unit =
  async {
    // The loader is built from the distribution layout alone and then invoked as a function. Its
    // return value becomes the result of the Deferred that track labels "dockMetadata".
    DockMetadataLoader(distributionLayout = distributionLayout)()
  }.track("dockMetadata").use { dockMetadata ->
    dockPathsLauncher(
      distributionLayout = distributionLayout,
      dockVersion = dockVersion,
      logsDirectoryPath = logsDirectoryPath,
      args = args,
      runMode = runMode,
      reportingEnabled = reportingEnabled,
      dockResources = dockResources,
      userHome = userHome,
      shutdown = shutdown,
      shipScopeDeferred = shipScopeDeferred,
      recentShipsDeferred = recentShipsDeferred,
      desktopDock = desktopDock,
      eventLoopContinuation = eventLoopContinuation,
      startupStatistics = startupStatistics,
      dockModuleLayersStorage = dockModuleLayersStorage,
      apiModuleLayer = apiModuleLayer,
      dockMetadata = dockMetadata,
    )
  }
