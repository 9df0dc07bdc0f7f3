// Stand-in for the ship API the dock imports. Ships are other programs; here a ship is a record
// in the ship scope (its descriptor, workspace and what was opened in it), and no process starts.
package fleet.dock.api

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

data class ShipId(val id: String)

@Serializable
data class BundleVersion(val version: String)

@Serializable
data class ShipBundleDescriptor(val name: String, val version: BundleVersion)

@Serializable
data class ShipDescriptor(val shipBundleDescriptor: ShipBundleDescriptor, val autoUpdate: Boolean = false)

/** A problem a ship launch ran into, handed to the supervisor ship, which answers through [answer]. */
class LaunchShipProblemRequest(
  val problem: String,
  val shipId: ShipId,
  val shipDescriptor: ShipDescriptor,
  val params: Map<String, String>,
  val answer: CompletableDeferred<Any?>,
)

class Ship(val id: ShipId, val descriptor: ShipDescriptor, val workspace: String?, val supervisor: Boolean) {
  val shipBundleDescriptor: ShipBundleDescriptor get() = descriptor.shipBundleDescriptor

  private val openedState = MutableStateFlow(listOf<String>())
  val opened: StateFlow<List<String>> = openedState.asStateFlow()

  private val problemsState = MutableStateFlow(listOf<LaunchShipProblemRequest>())
  val launchProblems: StateFlow<List<LaunchShipProblemRequest>> = problemsState.asStateFlow()

  fun open(target: String) {
    openedState.update { it + target }
  }

  fun handleLaunchShipProblem(problem: String, shipId: ShipId, shipDescriptor: ShipDescriptor, params: Map<String, String> = emptyMap()): Deferred<Any?> {
    val request = LaunchShipProblemRequest(problem, shipId, shipDescriptor, params, CompletableDeferred())
    problemsState.update { it + request }
    return request.answer
  }
}

/** The ships the dock runs. */
class ShipScope(private val userState: LocalStorage) : AbstractCoroutineContextElement(ShipScope) {
  companion object Key : CoroutineContext.Key<ShipScope>

  private val shipsState = MutableStateFlow(mapOf<ShipId, Ship>())
  val ships: StateFlow<Map<ShipId, Ship>> = shipsState.asStateFlow()
  private var counter = 0

  fun getUserState(): LocalStorage = userState

  fun launchShip(descriptor: ShipDescriptor, workspace: String?, supervisor: Boolean = false): Ship {
    val ship = synchronized(this) { Ship(ShipId("ship-${++counter}"), descriptor, workspace, supervisor) }
    shipsState.update { it + (ship.id to ship) }
    return ship
  }

  fun stopShip(id: ShipId) {
    shipsState.update { it - id }
  }
}

@Serializable
data class RecentShip(val descriptor: ShipDescriptor, val workspace: String?)

/** The ships opened lately, most recent first, kept in local storage. */
class RecentShips(private val storage: LocalStorage) {
  private val serializer = ListSerializer(RecentShip.serializer())

  fun list(): List<RecentShip> = storage.getString(KEY)?.let { Json.decodeFromString(serializer, it) } ?: emptyList()

  fun record(descriptor: ShipDescriptor, workspace: String?) {
    val entry = RecentShip(descriptor, workspace)
    storage.putString(KEY, Json.encodeToString(serializer, listOf(entry) + (list() - entry)))
  }

  private companion object {
    val KEY = LocalStorageKey("recentShips", "1")
  }
}
