// Stand-in for the distribution metadata the dock imports.
package fleet.dock.metadata

import kotlinx.serialization.Serializable

@Serializable
data class DockMetadata(val apiVersion: String, val buildNumber: String? = null)
