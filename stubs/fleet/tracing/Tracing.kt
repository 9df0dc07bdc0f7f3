// Stand-in for the tracing library the dock imports: spans are timed and written to the log.
package fleet.tracing

import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

val tracingLogger = KLoggers.logger("tracing")

class SpanAttributes {
  val values = LinkedHashMap<String, Any?>()

  fun set(name: String, value: Any?) {
    values[name] = value
  }
}

inline fun <T> span(name: String, attributes: SpanAttributes.() -> Unit = {}, code: () -> T): T {
  val attrs = SpanAttributes().apply(attributes).values
  val start = System.currentTimeMillis()
  try {
    return code()
  }
  finally {
    tracingLogger.info { "span $name${if (attrs.isEmpty()) "" else " $attrs"}: ${System.currentTimeMillis() - start} ms" }
  }
}

suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T =
  span(name) { coroutineScope(body) }
