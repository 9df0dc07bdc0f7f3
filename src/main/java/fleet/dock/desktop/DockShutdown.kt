package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.impl.withDockExit

internal class DockShutdown {
  /**
   * consumer gets the DockExit from withDockExit, and run suspends until consumer returns.
   */
  suspend fun run(consumer: suspend (DockExit) -> Unit) {
    withDockExit("Dock desktop shutdown") { shutdown ->
      consumer(shutdown)
    }
  }
}
