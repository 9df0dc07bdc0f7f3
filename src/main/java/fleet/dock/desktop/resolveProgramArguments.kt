/*
 * Suspending wrapper that returns what getProgramArguments derives from the raw args.
 */
package fleet.dock.desktop

import fleet.dock.desktop.os.getProgramArguments

suspend fun resolveProgramArguments(args: Array<String>): Array<String> {
  return getProgramArguments(args)
}
