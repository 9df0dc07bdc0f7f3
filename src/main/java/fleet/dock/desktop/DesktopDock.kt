package fleet.dock.desktop

import fleet.dock.bootstrap.Dock
import fleet.dock.bootstrap.DockKind
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.PostInstallationType
import fleet.dock.desktop.os.ProtocolHandlers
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
    // Taken before withDebugProbes runs, so the time spent setting up debug probes is counted from
    // this point.
    val beforeDebugProbesSetupMs = System.currentTimeMillis()
    // The call inside resolves by its named arguments to the other mainBlock, not to this local
    // one. There, dock = this is the DesktopDock instance.
    suspend fun mainBlock() {
      mainBlock(
        beforeDebugProbesSetupMs = beforeDebugProbesSetupMs,
        dockVersion = dockVersion,
        distributionLayout = distributionLayout,
        args = args,
        dock = this,
        startupStatistics = startupStatistics,
        dockModuleLayersStorage = dockModuleLayersStorage,
        apiModuleLayer = apiModuleLayer,
      )
    }
    withDebugProbes(apiModuleLayer) {
      mainBlock()
    }
  }
  
  // Runs the body and cancels the registration once it completes or fails
  internal suspend fun EventHandlerRegistration.use(body: suspend CoroutineScope.() -> Unit) {
    try {
      // coroutineScope waits for every child launched in body, so cancel runs only after all of
      // them finish.
      coroutineScope(body)
    } finally {
      cancel()
    }
  }
  
  /**
   * The cast throws ClassCastException for any WindowManager that is not a JavaWindowManager.
   */
  internal fun setAppDockIcon(windowManager: WindowManager, dockResources: DesktopDockResources) {
    span("setAppDockIcon") {
      (windowManager as JavaWindowManager).app.dockIcon = dockResources.fleetIconImage
    }
  }
  
  internal fun runDockPostInstallationSteps(postInstallationType: PostInstallationType, dockResources: DesktopDockResources, userHome: Path) {
    // Only Required installs protocol handlers under userHome. Optional changes nothing.
    when (postInstallationType) {
      PostInstallationType.Optional -> {}
      PostInstallationType.Required -> {
        ProtocolHandlers.install(userHome, dockResources)
      }
    }
  }
}
