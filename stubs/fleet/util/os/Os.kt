// Stand-in for the OS utility the dock imports: the OS and architecture of this JVM.
package fleet.util.os

object Os {
  enum class Type { MacOS, Windows, Linux, Other }

  val name: String = System.getProperty("os.name")
  val arch: String = System.getProperty("os.arch")
  val version: String = System.getProperty("os.version")

  val type: Type = when {
    name.startsWith("Mac") -> Type.MacOS
    name.startsWith("Windows") -> Type.Windows
    name.startsWith("Linux") -> Type.Linux
    else -> Type.Other
  }

  fun isMac(): Boolean = type == Type.MacOS
  fun isWindows(): Boolean = type == Type.Windows
  fun isLinux(): Boolean = type == Type.Linux
}
