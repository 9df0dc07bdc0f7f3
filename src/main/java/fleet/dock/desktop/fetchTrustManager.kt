/*
 * Suspending wrapper that returns the trust manager built by createTrustManager.
 */
package fleet.dock.desktop

import fleet.dock.impl.network.createTrustManager

import javax.net.ssl.TrustManager

suspend fun fetchTrustManager(): TrustManager {
  return createTrustManager()
}
