package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.impl.withDockExit

internal class DockShutdown {
  /**
   * cc gets the DockExit from withDockExit, and run suspends until cc returns.
   */
  suspend fun run(cc: suspend (DockExit) -> Unit) {
    withDockExit("Dock desktop shutdown") { shutdown ->
      cc(shutdown)
    }
  }
}
