// Stand-in for the skiko window manager and file manager the dock imports. The window manager is
// a renderer and is not rebuilt: this one keeps the event queue of noria.windowManagement.api.
package noria.windowManagement.impl.skiko

import fleet.reporting.fus.api.FusApi
import fleet.util.logging.KLoggers
import java.nio.file.Path
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager

object AwtSkikoWindowManager : WindowManager() {
  private val logger = KLoggers.logger("windowManager")

  fun init(skikoLibraryDirectory: String, fusApi: FusApi, applicationId: String) {
    logger.info { "Skiko window manager for $applicationId (skiko libraries: $skikoLibraryDirectory)" }
    fusApi.logEvent("windowManager", "init", mapOf("renderer" to "skiko"))
  }

  fun warmup() {
    logger.info { "Skiko window manager warmed up on ${Thread.currentThread().name}" }
  }
}

class DesktopFileManager(override val userHome: Path) : FileManager

fun createFileManager(userHome: Path): FileManager = DesktopFileManager(userHome)
