/*
 * Routes three kinds of ship launch problems (unverified, expired, incompatible API) to the
 * supervisor ship inside a traced span. Each handler reads the default ship descriptor from local
 * storage, waits for the ship scope and forwards the problem with its shipId and descriptor. The
 * three handlers are then joined into one coroutine context that is given to body.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LaunchShipProblems
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.connectors.supervisorShip
import fleet.dock.impl.ExpiredShipHandler
import fleet.dock.impl.ShipCompatibilityHandler
import fleet.dock.impl.UnverifiedShipHandler
import fleet.tracing.spannedScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope

internal suspend fun supervisorShipApiContext(
    shipScopeDeferred: Deferred<ShipScope>,
    localStorage: LocalStorage,
    dockApiVersion: String?,
    dockPaths: DockPaths,
    shipAutoUpdateEnabled: Boolean,
    body: suspend CoroutineScope.(unverifiedShipContext: CoroutineContext) -> Unit,
)= spannedScope("supervisorShipApiContext") {
  // The descriptor is read again on every call rather than once. Awaiting shipScopeDeferred
  // suspends the handler until the ship scope is ready.
  val unverifiedShipHandler = object : UnverifiedShipHandler() {
    override suspend fun processUnverifiedShipDescriptor(shipId: ShipId, shipDescriptor: ShipDescriptor): Boolean? {
      val localDockDescriptor = localStorage.getDefaultShipDescriptor(dockApiVersion, dockPaths, shipAutoUpdateEnabled)
      // Any reply that is not a Boolean, null included, becomes false, so this override never
      // returns null.
      return shipScopeDeferred.await().supervisorShip(localDockDescriptor, false).handleLaunchShipProblem(LaunchShipProblems.unverified, shipId, shipDescriptor).await() as? Boolean ?: false
    }
  }
  val expiredShipHandler = object : ExpiredShipHandler() {
    override suspend fun handleExpiredShipDescriptor(shipId: ShipId, shipDescriptor: ShipDescriptor) {
      val localDockDescriptor = localStorage.getDefaultShipDescriptor(dockApiVersion, dockPaths, shipAutoUpdateEnabled)
      shipScopeDeferred.await().supervisorShip(localDockDescriptor, false).handleLaunchShipProblem(LaunchShipProblems.expired, shipId, shipDescriptor).await()
    }
  }

  val compatibilityHandler = object : ShipCompatibilityHandler() {
    override suspend fun handleIncompatibleShipDescriptor(shipId: ShipId, shipDescriptor: ShipDescriptor, currentApiVersion: String) {
      val localDockDescriptor = localStorage.getDefaultShipDescriptor(dockApiVersion, dockPaths, shipAutoUpdateEnabled)
        // The extra map carries the current API version under the key "currentApiVersion".
        shipScopeDeferred.await().supervisorShip(localDockDescriptor, false).handleLaunchShipProblem(LaunchShipProblems.incompatible, shipId, shipDescriptor, mapOf("currentApiVersion" to currentApiVersion)).await()
      }
  }

  // coroutineScope keeps this function from returning until every coroutine that body starts has
  // finished.
  coroutineScope {
    body(unverifiedShipHandler + expiredShipHandler + compatibilityHandler)
  }
}
