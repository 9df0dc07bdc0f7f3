/*
 * Awaits the dock paths, looks up the config file path, and runs the block with the keychain that
 * withKeychain supplies for that path.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.connectors.DockPathKeys
import fleet.dock.desktop.os.withKeychain

import kotlinx.coroutines.Deferred

suspend fun runWithConfigKeychain(dockPaths: Deferred<DockPaths>, block: suspend (KeychainApi) -> Unit) {
  // requireNotNull throws IllegalArgumentException if there is no config path, and the block then
  // never runs.
  val configFilePath = requireNotNull(dockPaths.await().getPath(DockPathKeys.configPath))
  withKeychain(configFilePath) { block(it) }
}
