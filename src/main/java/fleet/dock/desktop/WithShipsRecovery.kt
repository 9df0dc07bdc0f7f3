package fleet.dock.desktop

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Logger named after this object's class, visible only in this file.
 */
private object WithShipsRecovery {
  val logger: KLogger = KLoggers.logger(WithShipsRecovery::class)
}
