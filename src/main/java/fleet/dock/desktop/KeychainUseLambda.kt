/*
 * Bridges the keychain stage of desktop dock startup into reporting startup. When handed a
 * keychain deferred, which may resolve to null, it creates region settings and opens a region URL
 * mapper for the selected region. It then calls desktopDockReportingMain with every captured
 * startup value plus the keychain, the settings and the mapper. The class is a suspend function
 * value of (scope, keychain), so a bound invoke can be passed as the callback of an earlier stage,
 * and its fields exist only to be forwarded.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.impl.region.regionUrlMapper
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi

import java.nio.file.Path

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

import noria.windowManagement.extensions.EventLoopContinuation

/**
 * Holds startup values that are already available or still pending as deferreds, and forwards them
 * unchanged; the keychain is the only value supplied later, through invoke.
 */
internal class KeychainUseLambda(
  private val httpClientApi: Deferred<HttpClientApi>,
  private val reportingEnabled: Boolean,
  private val dockPaths: Deferred<DockPaths>,
  private val dockVersion: String,
  private val dockResources: DesktopDockResources,
  private val userHome: Path,
  private val shutdown: Deferred<DockExit>,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val runMode: RunMode,
  private val desktopDock: DesktopDock,
  private val eventLoopContinuation: EventLoopContinuation,
  private val startupStatistics: DockStartupStatistics,
  private val env: Deferred<ShellEnv>,
  private val localSettings: Deferred<Map<String, String>>,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
  private val machineId: Deferred<String>,
) : suspend (CoroutineScope, Deferred<KeychainApi?>) -> Unit {
  /**
   * Suspends for as long as desktopDockReportingMain runs, so the caller's keychain resource stays
   * open for that whole time.
   */
  override suspend fun invoke(scope: CoroutineScope, keychain: Deferred<KeychainApi?>) {
    // A fresh RegionSettings is made on each call, and its selectedRegionId decides which region
    // the mapper below resolves URLs for.
    val regionSettings = RegionSettings()
    // The mapper gets a lambda that calls fetchHttpClient on the pending HTTP client; use closes
    // the mapper once reporting main returns or throws.
    regionUrlMapper(regionSettings.selectedRegionId) { fetchHttpClient(this.httpClientApi) }.use { regionUrlMapper ->
      with(regionSettings) {
        // Both with blocks put the region settings and mapper in scope as implicit receivers for
        // the call below.
        with(regionUrlMapper) {
          // httpClientApi and dockMetadata are qualified with this@KeychainUseLambda so that the
          // class fields are passed, even though the with receivers are in scope.
          desktopDockReportingMain(
            reportingEnabled,
            this@KeychainUseLambda.httpClientApi,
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
            this@KeychainUseLambda.dockMetadata,
            runMode,
            desktopDock,
            eventLoopContinuation,
            startupStatistics,
            env,
            localSettings,
            keychain,
            trustManagerDeferred,
            dockModuleLayersStorage,
            apiModuleLayer,
            machineId,
            regionSettings,
            regionUrlMapper,
          )
        }
      }
    }
  }
}
