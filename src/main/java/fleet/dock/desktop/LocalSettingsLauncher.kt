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
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import noria.windowManagement.extensions.EventLoopContinuation

/**
 * Last stage of the chain started in dockMetadataLauncher and continued by dockPathsLauncher. It
 * starts the local settings work and hands its Deferred, together with every value passed down, to
 * desktopDockShellEnvStep.
 */
internal suspend fun CoroutineScope.localSettingsLauncher(
  distributionLayout: FleetDistributionLayout,
  args: Array<String>,
  runMode: RunMode,
  reportingEnabled: Boolean,
  dockVersion: String,
  dockResources: DesktopDockResources,
  userHome: Path,
  shutdown: Deferred<DockExit>,
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  dockMetadata: Deferred<DockMetadata>,
  desktopDock: DesktopDock,
  eventLoopContinuation: EventLoopContinuation,
  startupStatistics: DockStartupStatistics,
  dockModuleLayersStorage: DockModuleLayersStorage,
  apiModuleLayer: ModuleLayer,
  dockPaths: Deferred<DockPaths>,
): Unit =
  async {
    // dockPaths is passed in still unawaited, so any wait for the paths happens inside
    // LocalSettingsLoader. Because async starts at once, desktopDockShellEnvStep runs while this body is
    // in flight and has to await localSettings before reading it.
    LocalSettingsLoader(dockPaths = dockPaths)()
  }.track("localSettings").use { localSettings ->
    desktopDockShellEnvStep(
      distributionLayout = distributionLayout,
      args = args,
      dockPaths = dockPaths,
      runMode = runMode,
      reportingEnabled = reportingEnabled,
      dockVersion = dockVersion,
      dockResources = dockResources,
      userHome = userHome,
      shutdown = shutdown,
      shipScopeDeferred = shipScopeDeferred,
      recentShipsDeferred = recentShipsDeferred,
      dockMetadata = dockMetadata,
      dock = desktopDock,
      eventLoopContinuation = eventLoopContinuation,
      startupStatistics = startupStatistics,
      dockModuleLayersStorage = dockModuleLayersStorage,
      apiModuleLayer = apiModuleLayer,
      localSettings = localSettings,
    )
  }
