/*
 * Builds the single coroutine context that carries the dock's shared services, settings and
 * per-session state to code running under it. Each service arrives as an argument, often as a
 * Deferred that is still being computed elsewhere. Some are awaited and added directly as context
 * elements. Others are wrapped in DockContextElement under a key from fleet.dock.connectors,
 * sometimes still as the unfinished Deferred, so readers of that key await it themselves.
 */
package fleet.dock.desktop

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.LocalStorageState
import fleet.dock.api.SelectedThemeState
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.connectors.anonymizedMachineIdGenerator
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.dock.connectors.isNewUser
import fleet.dock.connectors.proxySettings
import fleet.dock.connectors.settingsDockContextElementKey
import fleet.dock.connectors.shellEnvironment
import fleet.dock.connectors.shipAutoUpdateEnabledKey
import fleet.dock.connectors.surveyNotificationShownTimestamp
import fleet.dock.connectors.trustManager
import fleet.dock.connectors.fus.aiFusAllowedStateFlow
import fleet.net.HttpClientApi
import fleet.preferences.shipAutoUpdateEnabled
import fleet.util.modules.ModuleInfo
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.reflect.KFunction
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.FileManagerCoroutineContextElement
import noria.windowManagement.impl.skiko.mac.isUnderRosetta
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.TrustManager

/**
 * Suspends until each awaited Deferred completes, in the order written; if any awaited one failed,
 * await rethrows its exception and no context is returned. localSettings, the shell environment,
 * the proxy settings and the trust manager are stored unawaited. A null keychain contributes
 * EmptyCoroutineContext, so no keychain element is added. The Rosetta check is lazy and runs only
 * on first read. The timestamp holder starts as an empty AtomicReference, and the AI flow starts
 * at null. Because elements are joined with plus, an element added later replaces an earlier one
 * with the same key.
 */
suspend fun mergedContext(
  dockPaths: Deferred<DockPaths>,
  localSettings: Deferred<Map<String, String>>,
  shellEnvironmentDeferred: Deferred<Map<String, String>>,
  proxySettingsDeferred: Deferred<Map<String, String>>,
  httpClientApi: Deferred<HttpClientApi>,
  localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  shutdown: DockExit,
  keychain: Deferred<KeychainApi?>,
  supervisorShipApiContext: Deferred<CoroutineContext>,
  trustedPluginState: Deferred<LocalStorageState>,
  selectedThemeState: Deferred<SelectedThemeState>,
  machineIdGenerator: KFunction<String>,
  fileManager: Deferred<FileManager>,
  trustManagerDeferred: Deferred<TrustManager>,
  dockModuleLayersStorage: DockModuleLayersStorage,
): CoroutineContext =
  dockPaths.await()
    .plus(DockContextElement(shipAutoUpdateEnabledKey, shipAutoUpdateEnabled))
    .plus(DockContextElement(settingsDockContextElementKey, localSettings))
    .plus(DockContextElement(shellEnvironment, shellEnvironmentDeferred))
    .plus(DockContextElement(proxySettings, proxySettingsDeferred))
    .plus(httpClientApi.await())
    .plus(localStorageCreationResult.await().localStorage)
    .plus(DockContextElement(isNewUser, localStorageCreationResult.await().isFirstRun))
    .plus(shutdown)
    .plus(keychain.await() ?: EmptyCoroutineContext)
    .plus(DockContextElement(surveyNotificationShownTimestamp, AtomicReference()))
    .plus(DockContextElement(fleet.dock.connectors.isUnderRosetta, lazy { isUnderRosetta() }))
    .plus(DockContextElement(dockModuleLayerLoaderKey, { key: Any, modulePath: Set<ModuleInfo> ->
      dockModuleLayersStorage.load(key, modulePath)
    }))
    .plus(DockContextElement(aiFusAllowedStateFlow, MutableStateFlow(null)))
    .plus(supervisorShipApiContext.await())
    .plus(trustedPluginState.await())
    .plus(selectedThemeState.await())
    .plus(DockContextElement(anonymizedMachineIdGenerator, machineIdGenerator))
    .plus(FileManagerCoroutineContextElement(fileManager.await()))
    .plus(DockContextElement(trustManager, trustManagerDeferred))
