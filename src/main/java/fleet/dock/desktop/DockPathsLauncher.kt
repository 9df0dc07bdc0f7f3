/*
 * Second link of the startup chain. It starts loading dock paths from the distribution layout,
 * version and logs directory in a new coroutine, then passes that unawaited Deferred to
 * localSettingsLauncher along with the metadata Deferred it received. Path loading takes no
 * metadata input, so it can run alongside the metadata work started by dockMetadataLauncher.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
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
 * dockMetadata arrives still unawaited and is only handed on. Nothing here waits for it before
 * path loading begins.
 */
internal suspend fun CoroutineScope.dockPathsLauncher(
  distributionLayout: FleetDistributionLayout,
  dockVersion: String,
  logsDirectoryPath: Path,
  args: Array<String>,
  runMode: RunMode,
  reportingEnabled: Boolean,
  dockResources: DesktopDockResources,
  userHome: Path,
  shutdown: Deferred<DockExit>,
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  desktopDock: DesktopDock,
  eventLoopContinuation: EventLoopContinuation,
  startupStatistics: DockStartupStatistics,
  dockModuleLayersStorage: DockModuleLayersStorage,
  apiModuleLayer: ModuleLayer,
  dockMetadata: Deferred<DockMetadata>,
): Unit =
  async {
    // The loader is created with named arguments and invoked at once. Its result completes the
    // Deferred tracked as "dockPaths", which localSettingsLauncher receives as dockPaths.
    DockPathsLoader(
      distributionLayout = distributionLayout,
      dockVersion = dockVersion,
      logsDirectoryPath = logsDirectoryPath,
    )()
  }.track("dockPaths").use { dockPaths ->
    localSettingsLauncher(
      distributionLayout = distributionLayout,
      args = args,
      runMode = runMode,
      reportingEnabled = reportingEnabled,
      dockVersion = dockVersion,
      dockResources = dockResources,
      userHome = userHome,
      shutdown = shutdown,
      shipScopeDeferred = shipScopeDeferred,
      recentShipsDeferred = recentShipsDeferred,
      dockMetadata = dockMetadata,
      desktopDock = desktopDock,
      eventLoopContinuation = eventLoopContinuation,
      startupStatistics = startupStatistics,
      dockModuleLayersStorage = dockModuleLayersStorage,
      apiModuleLayer = apiModuleLayer,
      dockPaths = dockPaths,
    )
  }
