package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.util.async.async
import fleet.util.async.resource
import fleet.util.async.track
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KFunction
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import noria.windowManagement.api.FileManager

/**
 * Starts supervisorShipApi and passes the remaining start-up dependencies through to
 * TrustedPluginsUse. Its parameters are the union of what setUpShipApi and
 * TrustedPluginsUse need, so a new dependency further down the chain has to be added here as well.
 */
internal class SupervisorShipApiStart(
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val dockPaths: Deferred<DockPaths>,
  private val env: Deferred<ShellEnv>,
  private val localSettings: Deferred<Map<String, String>>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val shutdown: DockExit,
  private val keychain: Deferred<KeychainApi?>,
  private val anonymizedMachineIdGenerator: KFunction<String>,
  private val fileManager: Deferred<FileManager>,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
  private val dockVersion: String,
  private val machineId: Deferred<String>,
  private val regionUrlMapper: suspend (serverUrl: String) -> String,
  private val regionSettings: RegionSettings,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val runMode: RunMode,
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val protocolHandler: Deferred<FleetProtocolHandlerDesktop>,
) :
  suspend (CoroutineScope) -> Unit {
  /**
   * The same shipScopeDeferred and localStorageCreationResult instances go to both
   * setUpShipApi and TrustedPluginsUse, so both stages share one value. A
   * CompletableDeferred keeps only its first completion, and later attempts to complete it have no
   * effect. The scope argument is not referenced.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // start the supervisorShipApi resource asynchronously and hand its deferred to the next stage
    resource<CoroutineContext> {
      setUpShipApi(
        shipScopeDeferred = shipScopeDeferred,
        localStorageCreationResult = localStorageCreationResult,
        dockMetadata = dockMetadata,
        dockPaths = dockPaths,
        consumer = it,
      )
    }.async().track("supervisorShipApi").use(
      TrustedPluginsUse(
        localStorageCreationResult = localStorageCreationResult,
        env = env,
        dockPaths = dockPaths,
        localSettings = localSettings,
        httpClientApi = httpClientApi,
        shutdown = shutdown,
        keychain = keychain,
        anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
        fileManager = fileManager,
        trustManagerDeferred = trustManagerDeferred,
        dockModuleLayersStorage = dockModuleLayersStorage,
        dockMetadata = dockMetadata,
        apiModuleLayer = apiModuleLayer,
        dockVersion = dockVersion,
        machineId = machineId,
        regionUrlMapper = regionUrlMapper,
        regionSettings = regionSettings,
        shipScopeDeferred = shipScopeDeferred,
        recentShipsDeferred = recentShipsDeferred,
        args = args,
        normalizedArgs = normalizedArgs,
        runMode = runMode,
        filesToOpenDeferred = filesToOpenDeferred,
        protocolHandler = protocolHandler,
      )
    )
  }
}
