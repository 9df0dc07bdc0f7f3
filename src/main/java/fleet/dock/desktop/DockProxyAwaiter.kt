/*
 * Waits for the deferred shell environment and returns its proxy map, or an empty map when that is
 * null.
 */
package fleet.dock.desktop

import fleet.dock.impl.ShellEnv
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class DockProxyAwaiter(private val env: Deferred<ShellEnv>) {
  suspend operator fun invoke(scope: CoroutineScope): Map<String, String> {
    return env.await().proxy ?: emptyMap()
  }
}
