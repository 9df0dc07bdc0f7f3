/*
 * Keeps the distribution layout, dock version and logs directory, and on each call resolves the
 * dock paths from them with dockPaths, suspending while it works.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.dockPaths
import java.nio.file.Path

internal class DockPathsLoader(private val distributionLayout: FleetDistributionLayout,
                              private val dockVersion: String,
                              private val logsDirectoryPath: Path) {
  suspend operator fun invoke(): DockPaths {
    return dockPaths(distributionLayout, dockVersion, logsDirectoryPath)
  }
}
