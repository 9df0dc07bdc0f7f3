/*
 * Routes window-manager events for the dock. A quit event goes to a quit handler, an open-files
 * request to a handler built from the shared deferred services, and an open-URLs request is
 * handled inline. Each letIfIs gives null when the event is not that kind, so the elvis chain
 * tries the kinds in turn and ends at Unhandled. Services arrive as Deferred values, so the
 * handler can be installed before they are ready.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.preferences.shipAutoUpdateEnabled
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.WindowManager
import noria.windowManagement.api.letIfIs
import noria.windowManagement.extensions.OpenFilesRequest
import noria.windowManagement.extensions.OpenUrlsRequest
import noria.windowManagement.extensions.Quit

class DockEventHandler(
  private val shutdown: DockExit,
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val scope: CoroutineScope,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val dockPaths: Deferred<DockPaths>,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val windowManager: Deferred<WindowManager>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val protocolHandler: Deferred<FleetProtocolHandlerDesktop>,
) : (Event<*>) -> EventHandlerResult {
  override fun invoke(event: Event<*>): EventHandlerResult =
    event.letIfIs(Quit, QuitEventHandler(shutdown))
    ?: event.letIfIs(OpenFilesRequest, OpenFilesEventHandler(
      filesToOpenDeferred,
      scope,
      localStorageCreationResult,
      dockMetadata,
      dockPaths,
      shipScopeDeferred,
      recentShipsDeferred,
      windowManager
    ))
    ?: event.letIfIs(OpenUrlsRequest) { request ->
      scope.launch {
        // These awaits suspend only the launched coroutine, never the caller of invoke, so a URL
        // request made during startup waits here until storage and metadata are ready.
        val localStorage = localStorageCreationResult.await().localStorage
        val apiVersion = dockMetadata.await().apiVersion
        // The preference is read each time a request runs, so a change made after startup applies
        // to later requests.
        val autoUpdate = shipAutoUpdateEnabled
        val defaultShipDescriptor = getDefaultShipDescriptor(
          localStorage,
          apiVersion,
          dockPaths.await(),
          autoUpdate
        )
        val api = httpClientApi.await()
        val shipScope = shipScopeDeferred.await()
        val recentShips = recentShipsDeferred.await()
        handleOpenUrlsRequest(
          shipScope,
          recentShips,
          api,
          request,
          defaultShipDescriptor,
          protocolHandler,
          windowManager.await()
        )
      }
      // Handled is returned at once, before the coroutine runs, so it does not report whether the
      // URLs were opened.
      EventHandlerResult.Handled
    }
    ?: EventHandlerResult.Unhandled
}
