// Stand-in for the module layer loader the dock imports.
package fleet.codecache

class ModuleLayerLoader private constructor(val name: String) {
  companion object {
    fun production(): ModuleLayerLoader = ModuleLayerLoader("production")
  }
}
