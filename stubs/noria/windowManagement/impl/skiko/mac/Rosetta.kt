// Stand-in for the Rosetta check the dock imports: true only for an x86 JVM translated on Apple silicon.
package noria.windowManagement.impl.skiko.mac

import fleet.util.os.Os

fun isUnderRosetta(): Boolean =
  Os.isMac() && runCatching {
    ProcessBuilder("sysctl", "-in", "sysctl.proc_translated").start().inputStream.bufferedReader().readText().trim() == "1"
  }.getOrDefault(false)
