// Stand-in for the module descriptor the dock imports: a module's name and where it lies.
package fleet.util.modules

import java.nio.file.Path

data class ModuleInfo(val name: String, val path: Path)
