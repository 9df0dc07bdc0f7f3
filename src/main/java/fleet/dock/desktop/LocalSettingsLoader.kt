/*
 * Reads local settings into a string map, first suspending until the deferred dock paths are
 * available.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.connectors.readLocalSettings
import kotlinx.coroutines.Deferred

internal class LocalSettingsLoader(
  private val dockPaths: Deferred<DockPaths>,
) {
  suspend operator fun invoke(): Map<String, String> {
    return readLocalSettings(dockPaths.await())
  }
}
