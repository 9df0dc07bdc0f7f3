// Stand-in for the region URL mapper the dock imports: the global region keeps URLs as they are;
// another region's URLs get the region as the first label of their host.
package fleet.dock.impl.region

import io.ktor.client.HttpClient
import java.net.URI

class RegionUrlMapper(private val regionId: String, private val httpClient: suspend () -> HttpClient) : suspend (String) -> String, AutoCloseable {
  override suspend fun invoke(url: String): String {
    if (regionId == "global") return url
    val uri = URI(url)
    return URI(uri.scheme, uri.userInfo, "$regionId.${uri.host}", uri.port, uri.path, uri.query, uri.fragment).toString()
  }

  override fun close() {}
}

fun regionUrlMapper(regionId: String, httpClient: suspend () -> HttpClient): RegionUrlMapper =
  RegionUrlMapper(regionId, httpClient).also { fleet.util.logging.KLoggers.logger("region").info { "Region URL mapper for region $regionId" } }
