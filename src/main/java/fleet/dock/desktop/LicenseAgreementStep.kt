/*
 * Runs the license-agreement stage: it reads local storage and metadata to build the default ship
 * descriptor, then calls withLicenseAgreement with a block that builds a RegionLicenseApi. When
 * that API's callback runs, it builds a CompletedDock around a DockApiImpl, using the user state
 * from the registration scope and the forwarded constructor inputs. After withLicenseAgreement
 * returns, the ship-scope and recent-ships deferreds are cancelled if they are still incomplete.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.impl.RunMode
import fleet.dock.metadata.DockMetadata
import fleet.preferences.shipAutoUpdateEnabled
import kotlin.reflect.KFunction
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancel

internal class LicenseAgreementStep(
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val dockPaths: Deferred<DockPaths>,
  private val shutdown: DockExit,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val anonymizedMachineIdGenerator: KFunction<String>,
  private val regionUrlMapper: suspend (String) -> String,
  private val dockVersion: String,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val runMode: RunMode,
  private val filesToOpenDeferred: CompletableDeferred<List<String>>,
  private val protocolHandler: Deferred<FleetProtocolHandlerDesktop>
) : suspend (CoroutineScope, ShipScope, RecentShips) -> Unit {

  /**
   * registrationScope serves two purposes: withLicenseAgreement receives it, and the callback uses
   * its user state as the global storage for DockApiImpl.
   */
  override suspend operator fun invoke(doScope: CoroutineScope, registrationScope: ShipScope, recentShips: RecentShips) {
    val localKv = localStorageCreationResult.await().localStorage
    val dockMetadata = this.dockMetadata.await()
    // Reads the imported shipAutoUpdateEnabled preference once into a local with the same name,
    // which shadows the property for the rest of the method.
    val shipAutoUpdateEnabled = shipAutoUpdateEnabled
    val defaultShipDescriptor: ShipDescriptor = getDefaultShipDescriptor(localKv, dockMetadata.apiVersion, dockPaths.await(), shipAutoUpdateEnabled)
    // localStorageCreationResult is awaited a second time here; a completed Deferred returns the
    // same result on every await, so this is the same storage as localKv.
    withLicenseAgreement(registrationScope, defaultShipDescriptor, shutdown, localStorageCreationResult.await().localStorage) {
      // regionUrlMapper::invoke adapts the suspend mapper to the licenseCheckUrlMapper parameter;
      // the trailing lambda receives the region and HTTP client that DockApiImpl needs.
      RegionLicenseApi(
        licenseCheckUrlMapper = regionUrlMapper::invoke,
        machineIdGenerator = anonymizedMachineIdGenerator
      ) { region, httpClientApi ->
        val globalStorage = registrationScope.getUserState()
        CompletedDock(
          api = DockApiImpl(
            globalStorage,
            shipScopeDeferred,
            recentShipsDeferred,
            anonymizedMachineIdGenerator,
            region,
            httpClientApi,
            dockVersion,
            regionUrlMapper,
            shutdown,
            args,
            normalizedArgs,
            runMode,
            filesToOpenDeferred,
            protocolHandler
          )
        )
      }
    }
    // Anything still waiting on these must not hang when the agreement was declined
    if (shipScopeDeferred.isCompleted.not()) {
      // Cancelling a CompletableDeferred completes it exceptionally, so anything awaiting it gets
      // a CancellationException with this message.
      shipScopeDeferred.cancel("License agreement wasn't accepted")
    }
    // Each deferred is checked separately, so a value that was already delivered is left
    // untouched.
    if (recentShipsDeferred.isCompleted.not()) {
      recentShipsDeferred.cancel("License agreement wasn't accepted")
    }
  }
}
