package fleet.dock.desktop

import fleet.dock.api.DockExit
import kotlinx.coroutines.CoroutineScope

class DockShutdownAwaiter(private val shutdown: DockExit, private val recovery: ShipsRecovery) {
  // Saves the ships' recovery state once shutdown completes, even if waiting for it fails
  suspend operator fun invoke(scope: CoroutineScope) {
    try {
      shutdown.join()
    }
    catch (t: Throwable) {
      recovery.saveState()
      throw t
    }
    recovery.saveState()
  }
}
