package fleet.dock.desktop

import fleet.bundles.PluginVersion
import fleet.dock.api.ShipScope

class LatestShipVersionResolver(private val shipScope: ShipScope, private val dockVersion: String) {
  // Highest version among running ships, or the dock's own version when none are running
  suspend operator fun invoke(): String {
    // Ordering uses parsed PluginVersion values, not raw strings; no running ships gives null.
    val latestVersion = shipScope.ships.value.values.map { it.shipBundleDescriptor.version.version }.maxByOrNull { PluginVersion.fromString(it) }
    return latestVersion ?: dockVersion
  }
}
