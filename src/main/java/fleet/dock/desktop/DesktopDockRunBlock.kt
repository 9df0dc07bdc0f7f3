/*
 * Runs the desktop dock after bootstrap, recording startup timing spans along the way. The
 * constructor values are gathered earlier and are used by invoke, either to build spans or to pass
 * straight to dockMetadataLauncher. Control goes from the shutdown guard into the OpenTelemetry
 * scope, then the window event loop, then a DockExit resource, and finally dockMetadataLauncher,
 * so each outer scope stays open while the launcher runs.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.FleetDebugProbes
import fleet.dock.impl.RunMode
import fleet.dock.impl.blockShutdown
import fleet.preferences.isFleetTestMode
import fleet.reporting.opentelemetry.SyntheticSpanInfo
import fleet.reporting.opentelemetry.withOpenTelemetry
import fleet.reporting.shared.config.TracingConfigProperties
import fleet.util.async.async
import fleet.util.async.logExceptions
import fleet.util.async.resource
import fleet.util.async.track
import fleet.util.logging.KLogger

import java.nio.file.Path

import kotlinx.coroutines.CompletableDeferred

import noria.windowManagement.extensions.eventLoop

/**
 * dock is passed to the launcher as desktopDock; the other values keep their names.
 */
internal class DesktopDockRunBlock(
  private val beforeRunBlockingMs: Long,
  private val logsDirectoryPath: Path,
  private val debugProbes: FleetDebugProbes?,
  private val startupStatistics: DockStartupStatistics,
  private val setupDebugProbesSpan: SyntheticSpanInfo,
  private val setupLoggingSpan: SyntheticSpanInfo,
  private val dockVersion: String,
  private val logger: KLogger,
  private val runMode: RunMode,
  private val distributionLayout: FleetDistributionLayout,
  private val args: Array<String>,
  private val dockResources: DesktopDockResources,
  private val userHome: Path,
  private val dock: DesktopDock,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
) {
  suspend fun invoke() {
    // Covers the time from the moment beforeRunBlockingMs was taken until invoke starts, e.g. 1000
    // and 1040 give a 40 ms span.
    val runBlockingSpan = SyntheticSpanInfo("runBlocking", beforeRunBlockingMs, System.currentTimeMillis())
    // Taken before entering blockShutdown, so the dockExit span below measures only the time until
    // its block starts running.
    val beforeDockExitMs = System.currentTimeMillis()

    blockShutdown(SHUTDOWN_TIMEOUT_MS, logsDirectoryPath, debugProbes) {
      // Built inside the block, so its end time is when blockShutdown actually hands over control.
      val blockShutdownSpan = SyntheticSpanInfo("dockExit", beforeDockExitMs, System.currentTimeMillis())

      // The bootstrap spans are derived from startupStatistics, running from JVM start to
      // bootstrap start and then to bootstrap end; they are reported together with the four spans
      // measured in this class.
      withOpenTelemetry(
        "Fleet Desktop",
        dockVersion,
        listOf(
          SyntheticSpanInfo("JVM Bootstrap", startupStatistics.jvmStartTimeMs(), startupStatistics.bootstrapStartTimeMs()),
          SyntheticSpanInfo("Fleet Bootstrap", startupStatistics.bootstrapStartTimeMs(), startupStatistics.bootstrapEndTimeMs()),
          setupDebugProbesSpan,
          setupLoggingSpan,
          runBlockingSpan,
          blockShutdownSpan
        )
      ) {
        // Exceptions in the loop are logged through logger, and eventLoopContinuation is passed on
        // to the launcher.
        eventLoop(logExceptions { logger }) { eventLoopContinuation ->
          val shipScopeDeferred = CompletableDeferred<ShipScope>()
          // Both deferreds start incomplete and are passed to dockMetadataLauncher for it to complete.
          val recentShipsDeferred = CompletableDeferred<RecentShips>()
          // All three conditions must be false for reporting to be on, so a PostInstallation run
          // has reporting off even outside test mode.
          val reportingEnabled = !isFleetTestMode() && runMode !is RunMode.PostInstallation && !TracingConfigProperties.schemaGenerationMode

          // Wrapping the dock shutdown as a resource keeps dockMetadataLauncher inside its scope; the
          // resource is held until dockMetadataLauncher returns.
          resource<DockExit> { consumer -> DockShutdown().run(consumer) }
            .async()
            .track("withDockExit")
            .use { shutdown ->
              dockMetadataLauncher(
                distributionLayout = distributionLayout,
                dockVersion = dockVersion,
                logsDirectoryPath = logsDirectoryPath,
                args = args,
                runMode = runMode,
                reportingEnabled = reportingEnabled,
                dockResources = dockResources,
                userHome = userHome,
                shipScopeDeferred = shipScopeDeferred,
                recentShipsDeferred = recentShipsDeferred,
                desktopDock = dock,
                eventLoopContinuation = eventLoopContinuation,
                startupStatistics = startupStatistics,
                dockModuleLayersStorage = dockModuleLayersStorage,
                apiModuleLayer = apiModuleLayer,
                shutdown = shutdown,
              )
            }
        }
      }
    }
  }
}
