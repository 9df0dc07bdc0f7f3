// Stand-in for the machine id the dock imports: /etc/machine-id, else an id kept in the user's home.
package fleet.dock.impl.fus

import fleet.dock.bootstrap.UserHome
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

private fun machineId(): String {
  val system = Path.of("/etc/machine-id")
  if (system.exists()) system.readText().trim().takeIf { it.isNotEmpty() }?.let { return it }
  val own = UserHome.userHome!!.resolve(".dock").resolve("machine-id")
  if (!own.exists()) {
    own.parent.createDirectories()
    own.writeText(UUID.randomUUID().toString())
  }
  return own.readText().trim()
}

suspend fun loadMachineId(): String = machineId()

object MachineIdManager {
  /** A SHA-256 of the machine id, so the id itself never leaves the machine. */
  fun getAnonymizedMachineId(): String =
    MessageDigest.getInstance("SHA-256").digest("dock:${machineId()}".toByteArray()).joinToString("") { "%02x".format(it) }
}
