/*
 * Builds the selected theme state from the local storage creation result and hands it to the next
 * startup stage. The state is produced by withSelectedTheme inside a tracked, asynchronously
 * created resource. Every other input arrives as a parameter and is forwarded unchanged, so this
 * stage adds exactly one value, the theme state, to what later stages receive.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.LocalStorageState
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
import kotlinx.coroutines.Deferred
import noria.windowManagement.api.FileManager

/**
 * Nearly every input is a Deferred, so callers can pass values that are not yet complete. This
 * function awaits none of them; it only passes them along. localStorageCreationResult is used
 * twice: once to derive the theme and once forwarded unchanged to dockSelectedThemeScope.
 * selectedThemeState is not a parameter here, because this function creates it.
 */
internal suspend fun dockLocalStorageScope(
    localStorageCreationResult: Deferred<LocalStorageCreationResult>,
    env: Deferred<ShellEnv>,
    dockPaths: Deferred<DockPaths>,
    localSettings: Deferred<Map<String, String>>,
    httpClientApi: Deferred<HttpClientApi>,
    shutdown: DockExit,
    keychain: Deferred<KeychainApi?>,
    supervisorShipApiContext: Deferred<CoroutineContext>,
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
    trustedPluginState: Deferred<LocalStorageState>,
) {
    // withSelectedTheme derives the theme from localStorageCreationResult and from the value that
    // resource supplies as it. Nesting resource, async and track yields a value labelled "selected
    // theme state". Inside use, the lambda receives that value as a Deferred<SelectedThemeState>
    // and has a CoroutineScope receiver. That receiver is what lets the extension
    // dockSelectedThemeScope be called here without an explicit scope.
    track(
        async(
            resource(
                { withSelectedTheme(localStorageCreationResult, it) }
            )
        ),
        "selected theme state",
    ).use { selectedThemeState ->
        dockSelectedThemeScope(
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
    }
}
