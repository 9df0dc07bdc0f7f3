/*
 * Awaits the deferred dock paths, then returns the result of createLocalStorage on them.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths

import kotlinx.coroutines.Deferred

suspend fun createLocalStorageFrom(dockPaths: Deferred<DockPaths>): LocalStorageCreationResult {
  return createLocalStorage(dockPaths.await())
}
