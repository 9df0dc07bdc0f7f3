// Stand-in for the connectors the dock imports: path keys, context element keys, local settings,
// the default ship descriptor, local-storage state and the supervisor ship.
package fleet.dock.connectors

import fleet.bundles.LayerSelector
import fleet.dock.api.BundleVersion
import fleet.dock.api.DockContextElementKey
import fleet.dock.api.DockPathKey
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.LocalStorageState
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundleDescriptor
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.dock.api.getString
import fleet.dock.api.putString
import fleet.util.modules.ModuleInfo
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.TrustManager
import kotlin.coroutines.coroutineContext
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.reflect.KFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object DockPathKeys {
  val configPath = DockPathKey("configPath")
  val logsPath = DockPathKey("logsPath")
  val heapDumpPath = DockPathKey("heapDumpPath")
  val localStoragePath = DockPathKey("localStoragePath")
  val lockPath = DockPathKey("lockPath")
}

enum class PostInstallationType { Optional, Required }

object LaunchShipProblems {
  const val unverified = "unverified"
  const val expired = "expired"
  const val incompatible = "incompatible"
}

object LifecycleReports {
  enum class AppType { Desktop }
}

val shipAutoUpdateEnabledKey = DockContextElementKey<Boolean>("shipAutoUpdateEnabled")
val settingsDockContextElementKey = DockContextElementKey<Deferred<Map<String, String>>>("settings")
val shellEnvironment = DockContextElementKey<Deferred<Map<String, String>>>("shellEnvironment")
val proxySettings = DockContextElementKey<Deferred<Map<String, String>>>("proxySettings")
val isNewUser = DockContextElementKey<Boolean>("isNewUser")
val surveyNotificationShownTimestamp = DockContextElementKey<AtomicReference<Long?>>("surveyNotificationShownTimestamp")
val isUnderRosetta = DockContextElementKey<Lazy<Boolean>>("isUnderRosetta")
val dockModuleLayerLoaderKey = DockContextElementKey<(Any, Set<ModuleInfo>) -> ModuleLayer>("dockModuleLayerLoader")
val anonymizedMachineIdGenerator = DockContextElementKey<KFunction<String>>("anonymizedMachineIdGenerator")
val trustManager = DockContextElementKey<Deferred<TrustManager>>("trustManager")

val trustedPluginsStateKey = LocalStorageKey("trustedPlugins", "1")

private const val LOCAL_SETTINGS_FILE = "settings.json"

/** The local settings in the config directory's settings.json, each value as JSON text; none when the file is missing. */
fun readLocalSettings(dockPaths: DockPaths): Map<String, String> {
  val file = dockPaths.getPath(DockPathKeys.configPath)?.resolve(LOCAL_SETTINGS_FILE)
  if (file == null || !file.exists()) return emptyMap()
  return Json.parseToJsonElement(file.readText()).jsonObject.mapValues { (_, value) -> value.toString() }
}

/** The local settings captured in the coroutine context, or null when none are. */
suspend fun capturedLocalSettings(): Map<String, String>? =
  coroutineContext[settingsDockContextElementKey]?.value?.await()

private val DEFAULT_SHIP_KEY = LocalStorageKey("defaultShipDescriptor", "1")

/**
 * The ship descriptor to open workspaces with: the one kept in local storage, unless auto update is
 * on or none is kept, in which case the ship of the dock's API version (kept for later starts).
 */
@JvmName("defaultShipDescriptor")
fun getDefaultShipDescriptor(localStorage: LocalStorage, apiVersion: String?, dockPaths: DockPaths, autoUpdate: Boolean): ShipDescriptor {
  val stored = localStorage.getString(DEFAULT_SHIP_KEY)?.let { Json.decodeFromString(ShipDescriptor.serializer(), it) }
  if (stored != null && !autoUpdate) return stored
  val descriptor = ShipDescriptor(ShipBundleDescriptor("ship", BundleVersion(apiVersion ?: "0")), autoUpdate)
  localStorage.putString(DEFAULT_SHIP_KEY, Json.encodeToString(ShipDescriptor.serializer(), descriptor))
  return descriptor
}

fun LocalStorage.getDefaultShipDescriptor(apiVersion: String?, dockPaths: DockPaths, autoUpdate: Boolean): ShipDescriptor =
  getDefaultShipDescriptor(this, apiVersion, dockPaths, autoUpdate)

/** The supervisor ship, launched from [descriptor] when none runs yet. */
fun ShipScope.supervisorShip(descriptor: ShipDescriptor, focus: Boolean): Ship =
  synchronized(this) {
    ships.value.values.firstOrNull { it.supervisor } ?: launchShip(descriptor, workspace = null, supervisor = true)
  }

/** Runs [body] with the state kept under [key], and stores the state when the body ends. */
suspend fun CoroutineScope.withState(localStorage: LocalStorage, key: LocalStorageKey, body: suspend (LocalStorageState) -> Unit) {
  val state = LocalStorageState(key, MutableStateFlow(localStorage.getString(key)))
  try {
    withContext(state) { body(state) }
  }
  finally {
    localStorage.putString(key, state.state.value)
  }
}

data class ShipLayerSelector(val name: String)

fun LayerSelector.toShipLayerSelector(): ShipLayerSelector = ShipLayerSelector(name)
