/*
 * Locates the app icon, native Skiko libraries and fonts, either under the distribution directory
 * or in source-tree paths when running from sources, computing each path lazily.
 */
package fleet.dock.desktop

import fleet.dock.bootstrap.FleetBootstrapProperties
import fleet.preferences.FleetFromSourcesPaths
import java.nio.file.Path

class DesktopDockResources(private val distributionPath: Path?) {
  /**
   * A null distribution path is allowed only from sources; otherwise construction throws
   * IllegalArgumentException.
   */
  init {
    require(distributionPath != null || FleetFromSourcesPaths.isRunningFromSources)
  }

  /**
   * From sources without a distribution path, first access throws.
   */
  internal val prodAppIconFile: Path by lazy {
    distributionPath!!.resolve("icons").resolve("fleet-appicon.png")
  }

  internal val skikoLibraryDirectory: Path by lazy {
    // An explicit skiko.library.path property wins and is made absolute and normalized.
    FleetBootstrapProperties.fleetProperty("skiko.library.path")?.let { Path.of(it).toAbsolutePath().normalize() }
    ?: run {
      if (FleetFromSourcesPaths.isRunningFromSources) {
        FleetFromSourcesPaths.skikoLibraryDirectory
      } else {
        distributionPath!!.resolve("libs")
      }
    }
  }

  val fonts: DesktopDockFonts by lazy {
    val fontsDirectory =
      if (FleetFromSourcesPaths.isRunningFromSources) {
        FleetFromSourcesPaths.fontsDirectory
      }
      else {
        distributionPath!!.resolve("fonts")
      }
    DesktopDockFonts(fontsDirectory!!)
  }
}
