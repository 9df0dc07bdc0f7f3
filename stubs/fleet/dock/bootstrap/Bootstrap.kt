// Stand-in for the bootstrap that loads a dock: what it hands to Dock.main, and the host's `main`
// that builds those values from a distribution folder and starts the desktop dock.
package fleet.dock.bootstrap

import fleet.dock.desktop.DesktopDock
import fleet.util.modules.ModuleInfo
import java.lang.module.ModuleFinder
import java.lang.management.ManagementFactory
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText

interface Dock {
  val dockKind: DockKind

  fun main(
    apiModuleLayer: ModuleLayer,
    dockVersion: String,
    distributionLayout: FleetDistributionLayout,
    startupStatistics: DockStartupStatistics,
    dockModuleLayersStorage: DockModuleLayersStorage,
    args: Array<out String>,
  )
}

data class DockKind(val name: String)

/** The files of an installed distribution. */
class FleetDistributionLayout(private val root: Path) {
  fun distributionDirectory(): Path = root

  fun metadataFile(): Path = root.resolve("dock-metadata.json")

  fun printenvFile(): Path = root.resolve("bin").resolve("printenv.sh")
}

class DockStartupStatistics(private val jvmStartMs: Long, private val bootstrapStartMs: Long, private val bootstrapEndMs: Long) {
  fun jvmStartTimeMs(): Long = jvmStartMs
  fun bootstrapStartTimeMs(): Long = bootstrapStartMs
  fun bootstrapEndTimeMs(): Long = bootstrapEndMs
}

/** Module layers loaded for the dock, one per key, built over the boot layer from the given module paths. */
class DockModuleLayersStorage {
  private val layers = HashMap<Any, ModuleLayer>()

  fun load(key: Any, modules: Set<ModuleInfo>): ModuleLayer = synchronized(layers) {
    layers.getOrPut(key) {
      val boot = ModuleLayer.boot()
      val configuration = boot.configuration().resolve(ModuleFinder.of(*modules.map { it.path }.toTypedArray()), ModuleFinder.of(), modules.map { it.name })
      boot.defineModulesWithOneLoader(configuration, ClassLoader.getSystemClassLoader())
    }
  }
}

object UserHome {
  val userHome: Path? get() = System.getProperty("user.home")?.let { Path.of(it) }
}

object FleetBootstrapProperties {
  fun fleetProperty(name: String): String? = System.getProperty(name)
}

/**
 * The host: `main(distributionFolder, dockArgs...)`. The dock's version is the distribution's
 * build.txt.
 */
fun main(args: Array<String>) {
  val bootstrapStart = System.currentTimeMillis()
  val root = Path.of(args.firstOrNull() ?: error("usage: <distribution folder> [dock arguments]")).toAbsolutePath()
  val versionFile = root.resolve("build.txt")
  val version = if (versionFile.exists()) versionFile.readText().trim() else "0.0.0"
  val statistics = DockStartupStatistics(ManagementFactory.getRuntimeMXBean().startTime, bootstrapStart, System.currentTimeMillis())
  DesktopDock().main(ModuleLayer.boot(), version, FleetDistributionLayout(root), statistics, DockModuleLayersStorage(), args.drop(1).toTypedArray())
}
