/*
 * Awaits the HTTP client API and returns the ktor HttpClient that it supplies.
 */
package fleet.dock.desktop

import fleet.net.HttpClientApi
import io.ktor.client.HttpClient
import kotlinx.coroutines.Deferred

internal suspend fun fetchHttpClient(httpClientApi: Deferred<HttpClientApi>): HttpClient = httpClientApi.await().httpClient()
