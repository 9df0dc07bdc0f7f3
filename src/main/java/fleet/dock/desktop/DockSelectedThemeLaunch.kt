/*
 * Starts computing proxy settings in the background from the shell environment. It then hands that
 * pending result to DockMergedContextLauncher, together with the caller's shell-environment values
 * and every stored dependency, and the launcher builds the merged coroutine context and runs
 * DockApiStep inside it. Control goes from invoke to an async child job, then to the launcher's
 * invoke through fleet.util.async's use. The proxy deferred is the only value created here; all
 * others pass through unchanged.
 */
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
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.util.async.use

import javax.net.ssl.TrustManager

import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KFunction

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

import noria.windowManagement.api.FileManager

/**
 * Implementing the suspend function type lets callers pass an instance anywhere a suspend
 * (CoroutineScope, Deferred<Map<String, String>>) -> Unit is expected.
 */
internal class DockSelectedThemeLaunch(
  private val env: Deferred<ShellEnv>,
  private val dockPaths: Deferred<DockPaths>,
  private val localSettings: Deferred<Map<String, String>>,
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
) : suspend (CoroutineScope, Deferred<Map<String, String>>) -> Unit {
  // The second argument fills the launcher's shellEnvironmentDeferred slot, while the proxy
  // deferred made below fills its separate proxySettingsDeferred parameter.
  override suspend operator fun invoke(coroutineScope: CoroutineScope, shellEnvironmentDeferred: Deferred<Map<String, String>>) {
    // The async job is a child of the caller's scope. If DockProxyAwaiter fails, the exception
    // surfaces wherever the result is awaited, and the job also cancels that scope unless the
    // scope uses a supervisor job.
    val proxySettingsDeferred = coroutineScope.async {
      // env is passed still pending, so any wait on the shell environment happens inside
      // DockProxyAwaiter on this background job, and invoke carries on without waiting for it.
      DockProxyAwaiter(env)(this)
    }
    // The bound launcher reference has the same (CoroutineScope, Deferred<Map<String, String>>)
    // shape as this class, so it fits as the block that use runs against proxySettingsDeferred. A
    // new launcher is built from this class's fields on each invoke.
    proxySettingsDeferred.use(
      DockMergedContextLauncher(
        dockPaths,
        localSettings,
        shellEnvironmentDeferred,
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
        dockModuleLayersStorage,
        dockMetadata,
        apiModuleLayer,
        dockVersion,
        machineId,
        regionUrlMapper,
        regionSettings,
        shipScopeDeferred,
        recentShipsDeferred,
        args,
        normalizedArgs,
        runMode,
        filesToOpenDeferred,
        protocolHandler,
      )::invoke
    )
  }
}
