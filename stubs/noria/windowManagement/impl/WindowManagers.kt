// Stand-in for the headless window manager the dock imports (see noria.windowManagement.api).
package noria.windowManagement.impl

import fleet.util.logging.KLoggers
import noria.windowManagement.api.WindowManager

object FakeWindowManager : WindowManager() {
  fun init(skikoLibraryDirectory: String) {
    KLoggers.logger("windowManager").info { "Headless window manager (skiko libraries: $skikoLibraryDirectory)" }
  }
}
