// Stand-in for the bundle types the dock imports: layer selectors and plugin versions.
package fleet.bundles

data class LayerSelector(val name: String)

val frontendLayers: List<LayerSelector> = listOf(LayerSelector("frontend"), LayerSelector("common"))
val workspaceLayers: List<LayerSelector> = listOf(LayerSelector("workspace"), LayerSelector("common"))

/** A dotted version compared number by number, so 1.10.0 is above 1.9.2; a missing part counts as 0. */
class PluginVersion private constructor(private val parts: List<Int>) : Comparable<PluginVersion> {
  override fun compareTo(other: PluginVersion): Int {
    for (i in 0 until maxOf(parts.size, other.parts.size)) {
      val c = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
      if (c != 0) return c
    }
    return 0
  }

  companion object {
    fun fromString(version: String): PluginVersion =
      PluginVersion(version.split('.', '-').map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 })
  }
}
