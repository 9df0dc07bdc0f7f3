/*
 * Adds the local-storage task to the startup chain and then hands off to LocalStorageUseLambda.
 * invoke launches createLocalStorageFrom in the scope it receives and labels the task
 * "localStorage". Inside the use block it builds LocalStorageUseLambda from all stored fields plus
 * the normalized-arguments Deferred that DesktopDockProgramArgsStep passes in. The storage task
 * and the machine-id task, which was created two steps earlier, reach that lambda as Deferreds.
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
import fleet.util.async.track
import fleet.util.async.use
import java.nio.file.Path
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import noria.windowManagement.extensions.EventLoopContinuation

/**
 * The innermost step of the startup chain. It adds the local storage task and then calls
 * LocalStorageUseLambda. Only dockPaths is awaited here, and only inside the async block. Every
 * other Deferred is forwarded to LocalStorageUseLambda unresolved.
 */
internal class DesktopDockLocalStorageStep(
  private val dockPaths: Deferred<DockPaths>,
  private val runMode: RunMode,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val reportingEnabled: Boolean,
  private val dockVersion: String,
  private val dockResources: DesktopDockResources,
  private val userHome: Path,
  private val shutdown: Deferred<DockExit>,
  private val args: Array<String>,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val dock: DesktopDock,
  private val eventLoopContinuation: EventLoopContinuation,
  private val startupStatistics: DockStartupStatistics,
  private val env: Deferred<ShellEnv>,
  private val localSettings: Deferred<Map<String, String>>,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
  private val machineId: Deferred<String>,
) {
  /**
   * scope is used only to start the storage task, and LocalStorageUseLambda runs with the use
   * block's receiver as its scope. normalizedArgs is not awaited here and goes on as the same
   * Deferred.
   */
  suspend operator fun invoke(
    scope: CoroutineScope,
    normalizedArgs: Deferred<Array<String>>,
  ) {
    // The storage task is launched before LocalStorageUseLambda is built, so it can run while that
    // lambda's own startup work proceeds.
    val localStorage = scope.async {
      // createLocalStorageFrom gets the dockPaths Deferred itself rather than an awaited value.
      // Any wait for the paths therefore happens inside this task and never blocks invoke.
      createLocalStorageFrom(dockPaths)
    }.track("localStorage")
    // LocalStorageUseLambda runs inside the use block on the tracked task. It receives both the raw
    // args and normalizedArgs from the enclosing step.
    localStorage.use { localStorage ->
      LocalStorageUseLambda(
        dockPaths = dockPaths,
        runMode = runMode,
        httpClientApi = httpClientApi,
        reportingEnabled = reportingEnabled,
        dockVersion = dockVersion,
        dockResources = dockResources,
        userHome = userHome,
        shutdown = shutdown,
        args = args,
        normalizedArgs = normalizedArgs,
        shipScopeDeferred = shipScopeDeferred,
        recentShipsDeferred = recentShipsDeferred,
        dockMetadata = dockMetadata,
        desktopDock = dock,
        eventLoopContinuation = eventLoopContinuation,
        startupStatistics = startupStatistics,
        env = env,
        localSettings = localSettings,
        trustManagerDeferred = trustManagerDeferred,
        dockModuleLayersStorage = dockModuleLayersStorage,
        apiModuleLayer = apiModuleLayer,
        machineId = machineId,
      ).invoke(this, localStorage)
    }
  }
}
