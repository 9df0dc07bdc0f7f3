/*
 * Awaits the shell environment and turns its proxy settings into an HTTP proxy configuration.
 */
package fleet.dock.desktop

import fleet.dock.impl.ShellEnv
import fleet.net.HttpProxyConfiguration

import kotlinx.coroutines.Deferred

suspend fun readProxyConfiguration(env: Deferred<ShellEnv>): HttpProxyConfiguration {
  // A null proxy map becomes an empty map, so readFromSettings always receives a map.
  val proxySettings = env.await().proxy ?: emptyMap()
  return HttpProxyConfiguration.readFromSettings(proxySettings)
}
