// Stand-in for the logging library the dock imports: a small logger that writes to standard error
// and, once withLogging has opened it, to the dock's log file.
package fleet.util.logging

import java.io.PrintStream
import java.time.LocalDateTime
import kotlin.reflect.KClass

class KLogger(val name: String) {
  fun isTraceEnabled(): Boolean = LogSink.traceEnabled

  fun trace(message: () -> Any?) {
    if (LogSink.traceEnabled) LogSink.write("TRACE", name, message(), null)
  }

  fun info(message: () -> Any?) = LogSink.write("INFO", name, message(), null)

  fun warn(message: () -> Any?) = LogSink.write("WARN", name, message(), null)

  fun error(t: Throwable?, message: () -> Any?) = LogSink.write("ERROR", name, message(), t)
}

object KLoggers {
  fun logger(kClass: KClass<*>): KLogger = KLogger(kClass.qualifiedName ?: kClass.java.name)

  /** Names the logger after the file or class that declares the lambda. */
  fun logger(owner: () -> Unit): KLogger = KLogger(owner.javaClass.name.substringBefore("Kt$").substringBefore('$'))

  fun logger(name: String): KLogger = KLogger(name)
}

object LogSink {
  val traceEnabled: Boolean = System.getProperty("dock.log.trace").toBoolean()

  @Volatile
  var file: PrintStream? = null

  fun write(level: String, name: String, message: Any?, t: Throwable?) {
    val line = "${LocalDateTime.now()} $level [${name.substringAfterLast('.')}] $message"
    synchronized(this) {
      for (out in listOfNotNull(System.err, file)) {
        out.println(line)
        t?.printStackTrace(out)
        out.flush()
      }
    }
  }
}
