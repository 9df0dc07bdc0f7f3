package fleet.dock.desktop.os

import fleet.dock.desktop.DesktopDockResources
import fleet.util.logging.KLoggers
import fleet.util.os.Os
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/**
 * Registers the dock as the handler of its URL scheme for this user.
 */
object ProtocolHandlers {
  const val URL_SCHEME = "dock"

  private val logger = KLoggers.logger(ProtocolHandlers::class)

  /**
   * On Linux, a desktop entry under the user's home that runs the command that started this dock
   * with the URL. Elsewhere nothing is registered.
   */
  fun install(userHome: Path, dockResources: DesktopDockResources) {
    if (!Os.isLinux()) {
      logger.info { "URL handler registration is not done on ${Os.name}" }
      return
    }
    val entry = userHome.resolve(".local/share/applications/dock-url-handler.desktop")
    entry.parent.createDirectories()
    entry.writeText(
      """
      |[Desktop Entry]
      |Type=Application
      |Name=Dock
      |Icon=${dockResources.prodAppIconFile}
      |Exec=${launchCommand()} %u
      |MimeType=x-scheme-handler/$URL_SCHEME;
      |NoDisplay=true
      |""".trimMargin()
    )
    logger.info { "Registered $entry for $URL_SCHEME:// URLs" }
  }

  private fun launchCommand(): String {
    val info = ProcessHandle.current().info()
    val command = listOf(info.command().orElse("java")) + info.arguments().orElse(emptyArray()).filterNot { it.startsWith("--postInstallation") }
    return command.joinToString(" ") { if (' ' in it) "\"$it\"" else it }
  }
}
