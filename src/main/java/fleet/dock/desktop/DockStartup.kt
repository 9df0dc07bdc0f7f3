/*
 * Starts the dock's background work: it hands the ship scope and recent ships to whoever awaits
 * the two deferreds, then runs a stats ping job as a supervised child while ship recovery, a
 * watchdog and a shutdown awaiter run nested inside it, in that order.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.impl.RunMode
import fleet.dock.impl.withWatchDog
import fleet.util.async.use
import fleet.util.async.withSupervisor
import kotlin.reflect.KFunction
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

suspend fun dockStartup(
  args: Array<String>,
  normalizedArgs: Deferred<Array<String>>,
  runMode: RunMode,
  filesToOpenDeferred: CompletableDeferred<List<String>>,
  protocolHandler: Deferred<FleetProtocolHandlerDesktop>,
  shipScope: ShipScope,
  shutdown: DockExit,
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  recentShips: RecentShips,
  anonymizedMachineIdGenerator: KFunction<String>,
  regionUrlMapper: suspend (String) -> String,
  dockVersion: String,
) {
  // Both deferreds are completed before anything else so suspended waiters can resume; a repeated
  // complete would return false and keep the first value.
  shipScopeDeferred.complete(shipScope)
  recentShipsDeferred.complete(recentShips)
  withSupervisor { supervisor ->
    supervisor.launch {
      // The scheduler is invoked with the launched coroutine's scope, so its work belongs to this
      // child job.
      JetStatPingScheduler(anonymizedMachineIdGenerator, regionUrlMapper, shipScope, dockVersion)(this)
    }.use {
      withShipsRecovery(args, normalizedArgs, runMode, filesToOpenDeferred, protocolHandler) { recovery ->
        // The watchdog timeout only applies when no default workspace is opened
        val timeout = if (args.contains("--noDefaultWorkspace")) {
            60_000L
        } else {
            0L
        }
        withWatchDog(shipScope, shutdown, timeout = timeout) {
          // The awaiter gets the recovery handle from withShipsRecovery and the same shutdown
          // given to the watchdog.
          DockShutdownAwaiter(shutdown, recovery)(this)
        }
      }
    }
  }
}
