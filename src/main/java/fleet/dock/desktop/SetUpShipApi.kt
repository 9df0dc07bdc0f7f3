package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.ShipScope
import fleet.dock.metadata.DockMetadata
import fleet.preferences.shipAutoUpdateEnabled

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

import kotlin.coroutines.CoroutineContext

internal suspend fun CoroutineScope.setUpShipApi(
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  dockMetadata: Deferred<DockMetadata>,
  dockPaths: Deferred<DockPaths>,
  consumer: suspend (CoroutineContext) -> Unit,
) {
  // All three deferreds are awaited, in argument order, before the context starts. If any one
  // fails, its exception propagates and consumer never runs.
  supervisorShipApiContext(
    shipScopeDeferred,
    localStorageCreationResult.await().localStorage,
    dockMetadata.await().apiVersion,
    dockPaths.await(),
    shipAutoUpdateEnabled,
  ) {
    consumer(it)
  }
}
