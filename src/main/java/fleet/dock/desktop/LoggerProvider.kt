/*
 * Function object that always returns the logger it was built with.
 */
package fleet.dock.desktop

import fleet.util.logging.KLogger

internal class LoggerProvider(private val logger: KLogger) : () -> KLogger {
  override fun invoke(): KLogger {
    return logger
  }
}
