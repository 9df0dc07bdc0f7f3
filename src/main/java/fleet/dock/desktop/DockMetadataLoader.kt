/*
 * Reads dock metadata for the stored distribution layout through readDockMetadata each time the
 * loader is invoked.
 */
package fleet.dock.desktop

import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.readDockMetadata
import fleet.dock.metadata.DockMetadata

internal class DockMetadataLoader(private val distributionLayout: FleetDistributionLayout) {
  suspend operator fun invoke(): DockMetadata {
    return readDockMetadata(distributionLayout)
  }
}
