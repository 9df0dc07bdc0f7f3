/*
 * Implements a suspending function type: waits for the deferred shell environment, then returns
 * its env map.
 */
package fleet.dock.desktop

import fleet.dock.impl.ShellEnv
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class DockEnvAwaiter(private val env: Deferred<ShellEnv>) : suspend (CoroutineScope) -> Map<String, String> {
  override suspend operator fun invoke(scope: CoroutineScope): Map<String, String> {
    return env.await().env
  }
}
