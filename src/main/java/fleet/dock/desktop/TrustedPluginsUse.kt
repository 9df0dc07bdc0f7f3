/*
 * Forms the second start-up stage, which runs once the supervisorShipApi resource has been
 * started. The stage starts the trusted plugins state as its own async resource, tracked under the
 * name "trusted plugins state". It then runs dockLocalStorageScope inside that resource's use
 * block. That call gets every constructor field unchanged, the still-unresolved supervisorShipApi
 * context, and the value the use block receives as trustedPluginState. So dockLocalStorageScope is
 * the only consumer here of both the supervisorShipApi context and the trusted plugins state.
 */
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
 * Passes the start-up dependencies on to dockLocalStorageScope without changing them. Nearly all of
 * them stay Deferred, so this stage can be built and invoked without waiting for any value to
 * resolve. Any dependency added to dockLocalStorageScope must also be threaded through here and
 * through SupervisorShipApiStart.
 */
internal class TrustedPluginsUse(
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val env: Deferred<ShellEnv>,
  private val dockPaths: Deferred<DockPaths>,
  private val localSettings: Deferred<Map<String, String>>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val shutdown: DockExit,
  private val keychain: Deferred<KeychainApi?>,
  private val anonymizedMachineIdGenerator: KFunction<String>,
  private val fileManager: Deferred<FileManager>,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val dockMetadata: Deferred<DockMetadata>,
  private val apiModuleLayer: ModuleLayer,
  private val dockVersion: String,
  private val machineId: Deferred<String>,
  private val regionUrlMapper: suspend (serverUrl: String) -> String,
  private val regionSettings: RegionSettings,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val runMode: RunMode,
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val protocolHandler: Deferred<FleetProtocolHandlerDesktop>,
) :
  suspend (CoroutineScope, Deferred<CoroutineContext>) -> Unit { // receives the supervisorShipApi context as a deferred
  /**
   * Nothing here awaits supervisorShipApiContext; it is passed on as a Deferred, so any waiting on
   * the ship API happens inside dockLocalStorageScope. As in SupervisorShipApiStart, the scope
   * argument is not referenced. The call returns only after the use block, and so
   * dockLocalStorageScope, has returned.
   */
  override suspend fun invoke(
    scope: CoroutineScope,
    supervisorShipApiContext: Deferred<CoroutineContext>,
  ) {
    // withTrustedPluginsState receives only localStorageCreationResult, so starting it never waits
    // on supervisorShipApiContext. Only dockLocalStorageScope is handed that context.
    resource {
      // Like setUpShipApi in the previous stage, this takes the resource's own callback as
      // consumer, so withTrustedPluginsState supplies the state through that callback rather than
      // returning it. The use lambda below then receives that value as trustedPluginState.
      withTrustedPluginsState(
        localStorageCreationResult = localStorageCreationResult,
        consumer = it,
      )
    }.async().track("trusted plugins state").use { trustedPluginState ->
      dockLocalStorageScope(
        localStorageCreationResult = localStorageCreationResult,
        env = env,
        dockPaths = dockPaths,
        localSettings = localSettings,
        httpClientApi = httpClientApi,
        shutdown = shutdown,
        keychain = keychain,
        supervisorShipApiContext = supervisorShipApiContext,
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
        trustedPluginState = trustedPluginState,
      )
    }
  }
}
