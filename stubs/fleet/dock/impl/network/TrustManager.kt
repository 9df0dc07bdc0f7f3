// Stand-in for the trust manager the dock imports: the JVM's default trust store.
package fleet.dock.impl.network

import java.security.KeyStore
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

suspend fun createTrustManager(): TrustManager {
  val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
  factory.init(null as KeyStore?)
  return factory.trustManagers.first()
}
