package fleet.dock.desktop.os

/**
 * The arguments the dock acts on: blank ones and the process serial number that macOS adds when it
 * launches an app (-psn_...) are dropped.
 */
fun getProgramArguments(args: Array<String>): Array<String> =
  args.filterNot { it.isBlank() || it.startsWith("-psn_") }.toTypedArray()
