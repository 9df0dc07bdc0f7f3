package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.connectors.DockPathKeys
import fleet.dock.impl.inDirectory
import fleet.net.HttpClientApi
import io.ktor.client.HttpClient
import java.nio.file.Files
import java.nio.file.Path

/** A dock home in a temporary directory: its paths and its local storage. */
class TestHome(val root: Path = Files.createTempDirectory("dock-test")) {
  val paths = DockPaths(mapOf(
    DockPathKeys.configPath to root.resolve("config"),
    DockPathKeys.localStoragePath to root.resolve("local-storage"),
    DockPathKeys.lockPath to root.resolve("dock.lock"),
  ))

  fun storage(): LocalStorage = LocalStorage.inDirectory(root.resolve("local-storage"))
}

/** An HTTP client API for tests, which make no requests. */
object NoHttpClientApi : HttpClientApi() {
  override suspend fun httpClient(): HttpClient = error("no requests in tests")
}
