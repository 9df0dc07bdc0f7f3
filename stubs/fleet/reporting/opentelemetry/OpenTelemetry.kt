// Stand-in for the telemetry the dock imports: spans measured before telemetry existed are written
// to the log; nothing is sent.
package fleet.reporting.opentelemetry

import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

data class SyntheticSpanInfo(val name: String, val startMs: Long, val endMs: Long)

suspend fun <T> withOpenTelemetry(serviceName: String, version: String, syntheticSpans: List<SyntheticSpanInfo>, body: suspend CoroutineScope.() -> T): T {
  val logger = KLoggers.logger("telemetry")
  logger.info { "Telemetry for $serviceName $version" }
  syntheticSpans.forEach { logger.info { "span ${it.name}: ${it.endMs - it.startMs} ms" } }
  return coroutineScope(body)
}
