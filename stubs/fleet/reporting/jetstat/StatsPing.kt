// Stand-in for the stats ping the dock imports: once a day it computes the ping and writes it to
// the log; nothing is sent.
package fleet.reporting.jetstat

import fleet.util.logging.KLoggers
import kotlin.reflect.KFunction
import kotlinx.coroutines.delay

const val STATS_PING_URL = "https://stats.localhost/ping"
const val STATS_PING_INTERVAL_MS = 24 * 60 * 60 * 1000L

suspend fun schedulePingJetStat(anonymizedMachineIdGenerator: KFunction<String>, regionUrlMapper: suspend (String) -> String, shipVersion: suspend () -> String) {
  val logger = KLoggers.logger("statsPing")
  while (true) {
    val url = regionUrlMapper(STATS_PING_URL)
    val version = shipVersion()
    logger.info { "Stats ping to $url: machine ${anonymizedMachineIdGenerator.call()}, version $version" }
    delay(STATS_PING_INTERVAL_MS)
  }
}
