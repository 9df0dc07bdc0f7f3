/*
 * Runs launcher startup once debug probes are ready: it records a span for probe setup, sets up
 * logging, writes startup facts to the log, then branches on the run mode parsed from the
 * arguments. Post-installation runs its steps with headless rendering and then reaches the same
 * run block as the default mode, while AppCDS class-list generation loads every class and exits.
 * Any throwable inside the try is shown to the user and ends the process with code 127; a normal
 * return exits with 0.
 */
package fleet.dock.desktop

import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.bootstrap.UserHome
import fleet.dock.impl.FleetDebugProbes
import fleet.dock.impl.RunMode
import fleet.dock.impl.getConfigDirectoryPath
import fleet.dock.impl.getLogsDirectoryPath
import fleet.dock.impl.withLogging
import fleet.reporting.opentelemetry.SyntheticSpanInfo
import fleet.util.os.Os
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

internal class DebugProbesSetupStage(
  private val beforeDebugProbesSetupMs: Long,
  private val dockVersion: String,
  private val distributionLayout: FleetDistributionLayout,
  private val args: Array<String>,
  private val dock: DesktopDock,
  private val startupStatistics: DockStartupStatistics,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer
) : (FleetDebugProbes?) -> Unit {

  override fun invoke(debugProbes: FleetDebugProbes?) {
    // The span runs from the timestamp the caller passed in up to now, so it covers probe setup
    // done before this call.
    val setupDebugProbesSpan = SyntheticSpanInfo("setupDebugProbes", beforeDebugProbesSetupMs, System.currentTimeMillis())
    // Throws if no user home is set, and because this is before the try, that failure never
    // reaches the error dialog.
    val userHome = UserHome.userHome!!
    val logsDirectoryPath = getLogsDirectoryPath(userHome)
    val configDirectoryPath = getConfigDirectoryPath(userHome)
    try {
      val beforeLoggingSetupMs = System.currentTimeMillis()
      // Everything that needs the logger runs inside this block; the logging span runs from just
      // before this call to the block's first line.
      withLogging(configDirectoryPath, logsDirectoryPath) { logger ->
        val setupLoggingSpan = SyntheticSpanInfo("setupLogging", beforeLoggingSetupMs, System.currentTimeMillis())
        logger.info { "\uD83D\uDE80\uD83D\uDE80\uD83D\uDE80 Fleet $dockVersion take off \uD83D\uDE80\uD83D\uDE80\uD83D\uDE80" }
        logger.info { "Starting Launcher with command line arguments: ${args.joinToString(prefix = "[", postfix = "]")} under ${Os.name}-${Os.arch}" }
        logger.info { "Java Runtime: ${System.getProperty("java.vendor")} ${System.getProperty("java.runtime.version", System.getProperty("java.version", "unknown"))}" }
        logger.info { "OS: ${Os.name} ${Os.version}" }
        // Example: JVM start at 0, bootstrap start at 300 and bootstrap end at 800 log BOOTSTRAP
        // 800ms, own=500ms, jvm=300ms.
        logger.info { "BOOTSTRAP: ${startupStatistics.bootstrapEndTimeMs() - startupStatistics.jvmStartTimeMs()}ms [own=${startupStatistics.bootstrapEndTimeMs() - startupStatistics.bootstrapStartTimeMs()}ms, jvm=${startupStatistics.bootstrapStartTimeMs() - startupStatistics.jvmStartTimeMs()}ms]" }
        val dockResources = DesktopDockResources(distributionLayout.distributionDirectory())
        val runMode = RunMode.parseFrom(args)
        when (runMode) {
          is RunMode.PostInstallation -> {
            // Set before the post-installation steps so any rendering they trigger uses headless
            // mode.
            System.setProperty(NORIA_RENDER_MODE, "headless")
            dock.runDockPostInstallationSteps(runMode.type, dockResources, userHome)
          }
          is RunMode.GenerateAppCdsClassList -> {
            // Module.getLayer is null for a class in the unnamed module, so the boot layer is used
            // then.
            val layer = DesktopDock::class.java.module.layer ?: ModuleLayer.boot()
            loadAllClasses(layer)
            exitProcess(0)
          }
          is RunMode.Default -> {
            // Continue running Fleet with the default run mode. Actual running of Fleet starts at the end of this block:
            // `runBlocking { DesktopDockRunBlock(...).invoke() }`
          }
        }

        // Taken just before runBlocking so the run block can measure time from this point.
        val beforeRunBlockingMs = System.currentTimeMillis()
        runBlocking {
          DesktopDockRunBlock(
            beforeRunBlockingMs = beforeRunBlockingMs,
            logsDirectoryPath = logsDirectoryPath,
            debugProbes = debugProbes,
            startupStatistics = startupStatistics,
            setupDebugProbesSpan = setupDebugProbesSpan,
            setupLoggingSpan = setupLoggingSpan,
            dockVersion = dockVersion,
            logger = logger,
            runMode = runMode,
            distributionLayout = distributionLayout,
            args = args,
            dockResources = dockResources,
            userHome = userHome,
            dock = dock,
            dockModuleLayersStorage = dockModuleLayersStorage,
            apiModuleLayer = apiModuleLayer
          ).invoke()
        }
      }
    }
    catch (ex : Throwable) {
      // The process exits only after showDockErrorAndWait returns.
      showDockErrorAndWait(dockVersion, ex)
      exitProcess(127)
    }
    // Reached when the run block returns without throwing.
    exitProcess(0)
  }
}
