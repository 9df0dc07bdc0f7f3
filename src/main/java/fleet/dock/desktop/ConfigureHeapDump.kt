/*
 * Waits for the dock paths and, if a heap dump path is configured, passes it to setupHeapDumpPath.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.connectors.DockPathKeys
import fleet.dock.impl.setupHeapDumpPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun CoroutineScope.configureHeapDump(dockPaths: Deferred<DockPaths>) {
  // getPath can return null here, and then heap dump setup is skipped.
  dockPaths.await().getPath(DockPathKeys.heapDumpPath)?.let {
    setupHeapDumpPath(it)
  }
}
