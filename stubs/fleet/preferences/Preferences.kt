// Stand-in for the preferences the dock imports, read from system properties.
package fleet.preferences

import java.nio.file.Path

fun isFleetTestMode(): Boolean = System.getProperty("dock.test.mode").toBoolean()

/** Whether ships update themselves; -Ddock.ship.autoUpdate=false turns it off. */
val shipAutoUpdateEnabled: Boolean get() = System.getProperty("dock.ship.autoUpdate", "true").toBoolean()

/** Paths of a dock run from a source checkout, named by -Ddock.sources.dir. */
object FleetFromSourcesPaths {
  private val sources: Path? get() = System.getProperty("dock.sources.dir")?.let { Path.of(it) }

  val isRunningFromSources: Boolean get() = sources != null
  val dockAppDevIconFile: Path get() = sources!!.resolve("icons").resolve("dock-dev.png")
  val skikoLibraryDirectory: Path get() = sources!!.resolve("libs")
  val fontsDirectory: Path? get() = sources?.resolve("fonts")
}
