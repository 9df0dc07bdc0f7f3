// Stand-in for the HTTP client service the dock imports: a ktor client built on first use with the
// shell environment's proxy and the dock's trust manager, closed when its resource ends.
package fleet.net

import fleet.dock.impl.ShellEnv
import fleet.util.async.Resource
import fleet.util.async.resource
import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.cio.CIO
import io.ktor.http.Url
import javax.net.ssl.TrustManager
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class HttpClientApi : AbstractCoroutineContextElement(HttpClientApi) {
  companion object Key : CoroutineContext.Key<HttpClientApi>

  abstract suspend fun httpClient(): HttpClient
}

data class HttpProxyConfiguration(val proxyUrl: String?, val noProxy: List<String>) {
  companion object {
    /** The https proxy, else the http one, from proxy variables; hosts in no_proxy bypass it. */
    fun readFromSettings(settings: Map<String, String>): HttpProxyConfiguration {
      fun setting(name: String) = settings[name] ?: settings[name.uppercase()]
      return HttpProxyConfiguration(
        proxyUrl = setting("https_proxy") ?: setting("http_proxy"),
        noProxy = setting("no_proxy")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList(),
      )
    }
  }
}

fun httpClientApi(env: suspend () -> ShellEnv, trustManager: suspend () -> TrustManager?): Resource<HttpClientApi> = resource { consumer ->
  val mutex = Mutex()
  var client: HttpClient? = null
  val api = object : HttpClientApi() {
    override suspend fun httpClient(): HttpClient = mutex.withLock {
      client ?: run {
        val proxy = HttpProxyConfiguration.readFromSettings(env().proxy ?: emptyMap())
        val trust = trustManager()
        HttpClient(CIO) {
          engine {
            proxy.proxyUrl?.let { this.proxy = ProxyBuilder.http(Url(it)) }
            if (trust != null) https { this.trustManager = trust }
          }
        }.also { client = it }
      }
    }
  }
  try {
    consumer(api)
  }
  finally {
    client?.close()
  }
}
