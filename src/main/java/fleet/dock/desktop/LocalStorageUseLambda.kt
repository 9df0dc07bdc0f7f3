/*
 * Runs the startup step that follows local storage creation. It receives the pending local storage
 * result and builds a keychain resource, or a null resource outside the default run mode. It
 * starts that resource asynchronously under the "keychain" tracking label and passes the resulting
 * deferred to a KeychainUseLambda. The stages chain as callbacks: each one receives a deferred,
 * adds its own resource, and hands both values onward with the values captured at construction.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.util.async.async
import fleet.util.async.resource
import fleet.util.async.resourceOf
import fleet.util.async.track

import java.nio.file.Path

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

import noria.windowManagement.extensions.EventLoopContinuation

/**
 * Takes the same values as KeychainUseLambda except the keychain and the local storage result,
 * which arrive only through invoke calls.
 */
internal class LocalStorageUseLambda(
  private val dockPaths: Deferred<DockPaths>,
  private val runMode: RunMode,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val reportingEnabled: Boolean,
  private val dockVersion: String,
  private val dockResources: DesktopDockResources,
  private val userHome: Path,
  private val shutdown: Deferred<DockExit>,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val desktopDock: DesktopDock,
  private val eventLoopContinuation: EventLoopContinuation,
  private val startupStatistics: DockStartupStatistics,
  private val env: Deferred<ShellEnv>,
  private val localSettings: Deferred<Map<String, String>>,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
  private val machineId: Deferred<String>,
) : suspend (CoroutineScope, Deferred<LocalStorageCreationResult>) -> Unit {
  /**
   * localStorageCreationResult is not awaited here; it is passed on as a deferred, so the keychain
   * work does not wait for local storage to finish.
   */
  override suspend fun invoke(scope: CoroutineScope, localStorageCreationResult: Deferred<LocalStorageCreationResult>) {
    // The with expression yields either the keychain resource or resourceOf(null), so
    // KeychainUseLambda always receives a Deferred<KeychainApi?>. The resource is started
    // asynchronously and tracked as "keychain", and use hands its deferred to the bound invoke.
    with(resource { runWithConfigKeychain(dockPaths, it) }) {
      // the keychain is only created in the default run mode
      if (runMode is RunMode.Default) this else resourceOf(null)
    }.async().track("keychain").use(
      KeychainUseLambda(
        this@LocalStorageUseLambda.httpClientApi,
        reportingEnabled,
        dockPaths,
        dockVersion,
        dockResources,
        userHome,
        shutdown,
        args,
        normalizedArgs,
        shipScopeDeferred,
        recentShipsDeferred,
        localStorageCreationResult,
        this@LocalStorageUseLambda.dockMetadata,
        runMode,
        desktopDock,
        eventLoopContinuation,
        startupStatistics,
        env,
        localSettings,
        trustManagerDeferred,
        dockModuleLayersStorage,
        apiModuleLayer,
        machineId,
      )::invoke
    )
  }
}
