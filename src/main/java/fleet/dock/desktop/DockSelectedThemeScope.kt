/*
 * Starts a child coroutine in the caller's scope that runs DockEnvAwaiter over the shell
 * environment. It passes that coroutine's Deferred to use together with a DockSelectedThemeLaunch
 * built from every startup input plus the selected theme state. The same env Deferred goes to both
 * the awaiter and the launch, so they read one shared environment value rather than separate
 * copies.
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
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KFunction
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import noria.windowManagement.api.FileManager

/**
 * This is an extension on CoroutineScope so that the async call below becomes a child of the
 * caller's scope. Under kotlinx.coroutines rules, a failure in that child cancels the scope unless
 * the scope's job is a supervisor. The parameters match dockLocalStorageScope's, plus
 * selectedThemeState, which is still a Deferred and is not awaited here.
 */
internal suspend fun CoroutineScope.dockSelectedThemeScope(
    env: Deferred<ShellEnv>,
    dockPaths: Deferred<DockPaths>,
    localSettings: Deferred<Map<String, String>>,
    httpClientApi: Deferred<HttpClientApi>,
    localStorageCreationResult: Deferred<LocalStorageCreationResult>,
    shutdown: DockExit,
    keychain: Deferred<KeychainApi?>,
    supervisorShipApiContext: Deferred<CoroutineContext>,
    trustedPluginState: Deferred<LocalStorageState>,
    selectedThemeState: Deferred<SelectedThemeState>,
    anonymizedMachineIdGenerator: KFunction<String>,
    fileManager: Deferred<FileManager>,
    trustManagerDeferred: Deferred<TrustManager>,
    dockModuleLayersStorage: DockModuleLayersStorage,
    dockMetadata: Deferred<DockMetadata>,
    apiModuleLayer: ModuleLayer,
    dockVersion: String,
    machineId: Deferred<String>,
    regionUrlMapper: suspend (String) -> String,
    regionSettings: RegionSettings,
    shipScopeDeferred: CompletableDeferred<ShipScope>,
    recentShipsDeferred: CompletableDeferred<RecentShips>,
    args: Array<String>,
    normalizedArgs: Deferred<Array<String>>,
    runMode: RunMode,
    filesToOpenDeferred: CompletableDeferred<List<String>>,
    protocolHandler: Deferred<FleetProtocolHandlerDesktop>,
) {
    // Arguments are evaluated left to right, so the environment awaiter is scheduled before
    // DockSelectedThemeLaunch is constructed. Passing block = DockEnvAwaiter(env) to async
    // requires DockEnvAwaiter to act as a suspending CoroutineScope lambda, and the resulting
    // Deferred is use's first argument. All other values reach the launch object by name, so
    // reordering its parameters cannot swap them.
    use(
        async(block = DockEnvAwaiter(env)),
        DockSelectedThemeLaunch(
            env = env,
            dockPaths = dockPaths,
            localSettings = localSettings,
            httpClientApi = httpClientApi,
            localStorageCreationResult = localStorageCreationResult,
            shutdown = shutdown,
            keychain = keychain,
            supervisorShipApiContext = supervisorShipApiContext,
            trustedPluginState = trustedPluginState,
            selectedThemeState = selectedThemeState,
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
