/*
 * Routes open-files requests from the window manager. While filesToOpenDeferred is still
 * incomplete, a request only completes it with its file list, for whoever awaits that deferred.
 * Once it is completed, each request launches a coroutine that waits for storage, metadata, paths,
 * ship scope, recent ships and the window manager. It then builds a default ship descriptor and
 * passes everything to handleOpenFilesRequest.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.metadata.DockMetadata
import fleet.preferences.shipAutoUpdateEnabled
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.OpenFilesRequest
import noria.windowManagement.extensions.files

class OpenFilesEventHandler(
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val coroutineScope: CoroutineScope,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val dockPaths: Deferred<DockPaths>,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val windowManager: Deferred<WindowManager>,
) : (Event<OpenFilesRequest>) -> EventHandlerResult {
  override fun invoke(event: Event<OpenFilesRequest>): EventHandlerResult {
    // The first request only records its files; later requests are handled right away
    if (filesToOpenDeferred.isCompleted) {
      // Launching keeps invoke from blocking on the deferred values. Any failure while awaiting
      // them surfaces in coroutineScope, not to the caller.
      coroutineScope.launch {
        val localStorage = localStorageCreationResult.await().localStorage
        val apiVersion = dockMetadata.await().apiVersion
        // The auto-update preference is read when the request is handled, not when the handler is
        // built.
        val autoUpdate = shipAutoUpdateEnabled
        val defaultShipDescriptor = getDefaultShipDescriptor(localStorage, apiVersion, dockPaths.await(), autoUpdate)
        handleOpenFilesRequest(
          shipScopeDeferred.await(),
          recentShipsDeferred.await(),
          event,
          defaultShipDescriptor,
          windowManager.await(),
        )
      }
    }
    else {
      filesToOpenDeferred.complete(event.files)
    }
    // Reported as handled in both branches, before any launched work has finished.
    return EventHandlerResult.Handled
  }
}
