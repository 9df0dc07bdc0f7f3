/*
 * Suspending wrapper that returns the machine id from loadMachineId.
 */
package fleet.dock.desktop

import fleet.dock.impl.fus.loadMachineId

suspend fun fetchMachineId(): String {
  return loadMachineId()
}
