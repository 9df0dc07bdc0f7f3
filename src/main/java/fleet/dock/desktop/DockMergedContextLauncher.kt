package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.LocalStorageState
import fleet.dock.api.RecentShips
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.RunMode
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.tracing.spannedScope

import javax.net.ssl.TrustManager

import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KFunction

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

import noria.windowManagement.api.FileManager

/**
 * Holds every input needed to build the merged coroutine context and then start DockApiStep, so
 * a caller can hand over one function reference instead of passing each dependency itself.
 */
internal class DockMergedContextLauncher(
  private val dockPaths: Deferred<DockPaths>,
  private val localSettings: Deferred<Map<String, String>>,
  private val shellEnvironmentDeferred: Deferred<Map<String, String>>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val shutdown: DockExit,
  private val keychain: Deferred<KeychainApi?>,
  private val supervisorShipApiContext: Deferred<CoroutineContext>,
  private val trustedPluginState: Deferred<LocalStorageState>,
  private val selectedThemeState: Deferred<SelectedThemeState>,
  private val anonymizedMachineIdGenerator: KFunction<String>,
  private val fileManager: Deferred<FileManager>,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val dockMetadata: Deferred<DockMetadata>,
  private val apiModuleLayer: ModuleLayer,
  private val dockVersion: String,
  private val machineId: Deferred<String>,
  private val regionUrlMapper: suspend (String) -> String,
  private val regionSettings: RegionSettings,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val runMode: RunMode,
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val protocolHandler: Deferred<FleetProtocolHandlerDesktop>,
) {
  // The steps run in order: the merged context is fully built before DockApiStep starts, and
  // DockApiStep runs inside it. Whatever it reads from the coroutine context therefore comes
  // from mergedContext. This call returns only after DockApiStep returns.
  suspend operator fun invoke(coroutineScope: CoroutineScope, proxySettingsDeferred: Deferred<Map<String, String>>) {
    // Building the context is traced under its own "mergedContext" span, separate from the dock
    // launch.
    val mergedContext = spannedScope("mergedContext") {
      // The proxy settings are the one input this class does not hold. They arrive with each call.
      mergedContext(
        dockPaths,
        localSettings,
        shellEnvironmentDeferred,
        proxySettingsDeferred,
        httpClientApi,
        localStorageCreationResult,
        shutdown,
        keychain,
        supervisorShipApiContext,
        trustedPluginState,
        selectedThemeState,
        anonymizedMachineIdGenerator,
        fileManager,
        trustManagerDeferred,
        dockModuleLayersStorage
      )
    }
    withContext(mergedContext) {
      // The Deferred arguments are passed on unawaited, so DockApiStep decides when to wait on
      // each one.
      DockApiStep(
        dockMetadata,
        dockPaths,
        httpClientApi,
        localStorageCreationResult,
        apiModuleLayer,
        dockVersion,
        machineId,
        regionUrlMapper,
        regionSettings,
        shutdown,
        shipScopeDeferred,
        recentShipsDeferred,
        anonymizedMachineIdGenerator,
        args,
        normalizedArgs,
        runMode,
        filesToOpenDeferred,
        protocolHandler,
      )(this)
    }
  }
}
