/*
 * Hands schedulePingJetStat the machine-ID generator, the region URL mapper and a resolver that
 * reports the newest running ship version, or else the dock's version.
 */
package fleet.dock.desktop

import fleet.dock.api.ShipScope
import fleet.reporting.jetstat.schedulePingJetStat
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.KFunction

class JetStatPingScheduler(
  private val anonymizedMachineIdGenerator: KFunction<String>,
  private val regionUrlMapper: suspend (String) -> String,
  private val shipScope: ShipScope,
  private val dockVersion: String
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // The resolver reads the ships' current value each time it is called, not a snapshot taken
    // here.
    val latestShipVersionResolver = LatestShipVersionResolver(shipScope, dockVersion)
    schedulePingJetStat(anonymizedMachineIdGenerator, regionUrlMapper, latestShipVersionResolver::invoke)
  }
}
