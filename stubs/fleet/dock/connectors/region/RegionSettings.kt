// Stand-in for the region settings the dock imports: the region chosen with -Ddock.region.
package fleet.dock.connectors.region

class RegionSettings {
  val selectedRegionId: String = System.getProperty("dock.region", "global")
}
