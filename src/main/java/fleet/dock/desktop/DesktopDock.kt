/*
 * Implements the desktop kind of Dock. Main notes the time before debug-probe setup, then runs a
 * DebugProbesSetupStage inside withDebugProbes, passing it the startup parameters, a copy of the
 * arguments and itself. The internal helpers serve code elsewhere in the module. One ties an event
 * handler registration's lifetime to a coroutine scope, one runs the dock icon update inside a
 * tracing span, and one installs protocol handlers only when post-installation is Required.
 */
package fleet.dock.desktop

import fleet.dock.bootstrap.Dock
import fleet.dock.bootstrap.DockKind
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.PostInstallationType
import fleet.dock.desktop.os.ProtocolHandlers
import fleet.dock.impl.FleetDebugProbes
import fleet.dock.impl.withDebugProbes
import fleet.tracing.span
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import noria.windowManagement.api.EventHandlerRegistration
import noria.windowManagement.api.WindowManager

class DesktopDock : Dock {
  override val dockKind: DockKind
    get() = DockKind("Desktop")

  override fun main(
    apiModuleLayer: ModuleLayer,
    dockVersion: String,
    distributionLayout: FleetDistributionLayout,
    startupStatistics: DockStartupStatistics,
    dockModuleLayersStorage: DockModuleLayersStorage,
    args: Array<out String>,
  ) {
    // Taken before withDebugProbes is entered, so the value handed to the stage comes before any
    // debug-probe setup work.
    val beforeDebugProbesSetupMs = System.currentTimeMillis()
    // The stage gets the debug probes that withDebugProbes hands on. There, dock = this is the
    // DesktopDock instance.
    fun mainBlock(debugProbes: FleetDebugProbes?) {
      DebugProbesSetupStage(
        beforeDebugProbesSetupMs = beforeDebugProbesSetupMs,
        dockVersion = dockVersion,
        distributionLayout = distributionLayout,
        args = arrayOf(*args),
        dock = this,
        startupStatistics = startupStatistics,
        dockModuleLayersStorage = dockModuleLayersStorage,
        apiModuleLayer = apiModuleLayer,
      )(debugProbes)
    }
    withDebugProbes(apiModuleLayer) {
      mainBlock(it)
    }
  }
  
  // Runs the body and cancels the registration once it completes or fails
  internal suspend fun EventHandlerRegistration.use(body: suspend CoroutineScope.() -> Unit) {
    try {
      // coroutineScope waits for every child launched in body, so cancel runs only after all of
      // them finish or the scope fails.
      coroutineScope(body)
    } finally {
      cancel()
    }
  }
  
  internal fun setAppDockIcon(windowManager: WindowManager, dockResources: DesktopDockResources) {
    span("setAppDockIcon") {
      AppDockIconUpdate(windowManager, dockResources)()
    }
  }
  
  internal fun runDockPostInstallationSteps(postInstallationType: PostInstallationType, dockResources: DesktopDockResources, userHome: Path) {
    when (postInstallationType) {
      PostInstallationType.Optional -> {}
      PostInstallationType.Required -> {
        ProtocolHandlers.install(userHome, dockResources)
      }
    }
  }
}
