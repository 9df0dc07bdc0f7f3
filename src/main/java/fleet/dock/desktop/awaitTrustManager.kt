/*
 * Suspends until the deferred trust manager completes, then returns it unchanged.
 */
package fleet.dock.desktop

import javax.net.ssl.TrustManager

import kotlinx.coroutines.Deferred

suspend fun awaitTrustManager(trustManagerDeferred: Deferred<TrustManager>): TrustManager {
  return trustManagerDeferred.await()
}
