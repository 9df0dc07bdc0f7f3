/*
 * Checks the dock's services one at a time: the selected theme read from and saved to local
 * storage, the keychain wrapper's cache, persistence and failure handling, the need for a config
 * path, local settings kept as JSON text, and the merged coroutine context that carries them all.
 * Each test instance builds its own TestHome and storage, and JUnit creates a new instance per
 * test by default, so no test sees another's files. Tests that need a later start open the same
 * home again.
 */
package fleet.dock.desktop

import com.jetbrains.keychain.KeychainBackend
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.KeychainKey
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageState
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.ThemeId
import fleet.dock.api.putString
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.connectors.isNewUser
import fleet.dock.connectors.settingsDockContextElementKey
import fleet.dock.connectors.readLocalSettings
import fleet.dock.connectors.trustedPluginsStateKey
import fleet.dock.desktop.os.name
import fleet.dock.desktop.os.withKeychain
import fleet.dock.impl.DOCK_STATE18_KEY
import fleet.dock.impl.fus.MachineIdManager
import java.io.IOException
import javax.net.ssl.TrustManager
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import noria.windowManagement.api.FileManagerCoroutineContextElement
import noria.windowManagement.impl.skiko.DesktopFileManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DockServicesTest {
  private val home = TestHome()
  private val storage = home.storage()

  /**
   * The state is reachable only inside the block, so the id of the current theme is copied out
   * through a captured variable before the state's scope ends.
   */
  private fun themeIn(storage: LocalStorage) = runBlocking {
    var theme: String? = null
    withSelectedThemeState(storage) { theme = it.theme.value.first.id }
    theme
  }

  @Test
  fun `the theme comes from its own key, else the dock state key, else the default`() {
    // An empty storage has no theme under either key, so the theme falls back to dark.
    assertEquals("dark", themeIn(TestHome().storage()))
    storage.putString(DOCK_STATE18_KEY, """{"theme":"light"}""")
    assertEquals("light", themeIn(storage))
    storage.putString(THEME_ID_KEY, """{"theme":"blue"}""")
    assertEquals("blue", themeIn(storage))
    // An unreadable value under the theme's own key gives the default, not the light theme still
    // stored under the dock state key.
    storage.putString(THEME_ID_KEY, "not json")
    assertEquals("dark", themeIn(storage))
  }

  @Test
  fun `a chosen theme emits again when chosen twice and is saved when the block fails`() {
    assertThrows<IllegalStateException> {
      runBlocking {
        withSelectedThemeState(storage) { state ->
          assertSame(state, coroutineContext[SelectedThemeState])
          state.setTheme(ThemeId("light"))
          // The second call sets the same id, yet the counter in the pair goes to 2, so the state
          // flow still emits. StateFlow drops a value equal to the current one, and the counter
          // keeps the two pairs distinct.
          state.setTheme(ThemeId("light"))
          assertEquals(ThemeId("light") to 2L, state.theme.value)
          error("the dock failed")
        }
      }
    }
    // The storage is opened anew from the same home, so this reads what was saved after the block
    // threw.
    assertEquals("light", themeIn(home.storage()))
  }

  @Test
  fun `passwords are cached, kept by the keychain for the next start and dropped when emptied`() = runBlocking {
    val key = KeychainKey("service", "account")
    val config = home.root.resolve("config")
    withKeychain(config) { keychain ->
      assertNull(keychain.name)
      assertNull(keychain.getPassword(key).getOrThrow())
      assertEquals("FileKeychainBackend", keychain.name)
      keychain.setPassword(key, "secret")
      assertEquals(mapOf(key to "secret"), keychain.cacheState.value)
      keychain.invalidate(key)
      assertTrue(keychain.cacheState.value.isEmpty())
    }
    // A second start on the same config directory gets the password from the backend, since the
    // cache entry was invalidated during the first start.
    withKeychain(config) { keychain ->
      assertEquals("secret", keychain.getPassword(key).getOrThrow())
      keychain.setPassword(key, "")
      assertTrue(keychain.cacheState.value.isEmpty())
    }
    // Setting an empty password removed it from the backend too, so a third start finds nothing.
    withKeychain(config) { keychain -> assertNull(keychain.getPassword(key).getOrThrow()) }
  }

  @Test
  fun `a cache miss asks the backend once and a backend failure fails the request`() = runBlocking {
    var reads = 0
    class LockedBackend : KeychainBackend {
      /**
       * Each backend read returns a new count, so getting read 1 twice shows that the second
       * request was served from the cache.
       */
      override fun getPassword(service: String, account: String): String = "read ${++reads}"
      override fun setPassword(service: String, account: String, password: String) = throw IOException("keychain locked")
    }
    val backend = LockedBackend()
    val key = KeychainKey("service", "account")
    withKeychain({ backend }) { keychain ->
      assertEquals("read 1", keychain.getPassword(key).getOrThrow())
      assertEquals("read 1", keychain.getPassword(key).getOrThrow())
      val failure = runCatching { keychain.setPassword(key, "new") }.exceptionOrNull()
      // The IOException may arrive wrapped, so the whole cause chain is searched.
      assertTrue(generateSequence(failure) { it.cause }.any { it is IOException }, "$failure")
    }
  }

  @Test
  fun `without a config path no keychain opens`() {
    assertThrows<IllegalArgumentException> {
      // A DockPaths with no entries has no config path. The expected IllegalArgumentException
      // comes before the block runs, since the block's own error would be an
      // IllegalStateException.
      runBlocking { runWithConfigKeychain(CompletableDeferred(DockPaths(emptyMap()))) { error("opened") } }
    }
  }

  @Test
  fun `local settings are JSON text from the config directory, also read through the coroutine context`() = runBlocking {
    home.root.resolve("config").createDirectories().resolve("settings.json").writeText("""{"theme": "light", "font": {"size": 13}}""")
    val settings = readLocalSettings(home.paths)
    assertEquals(JsonPrimitive("light"), readLocalSetting(settings, "theme"))
    // Nested objects are kept as JSON text and parsed on lookup, so the font size comes back as a
    // number.
    assertEquals(13, readLocalSetting(settings, "font")!!.jsonObject["size"]!!.jsonPrimitive.int)
    assertNull(readLocalSetting(settings, "missing"))
    // Malformed text raises SerializationException when it is looked up.
    assertThrows<SerializationException> { readLocalSetting(mapOf("broken" to "{oops"), "broken") }
    // Without a settings element in the coroutine context, the lookup gives null.
    assertNull(readLocalSetting("theme"))
    withContext(DockContextElement(settingsDockContextElementKey, CompletableDeferred(settings))) {
      assertEquals(JsonPrimitive("light"), readLocalSetting("theme"))
    }
  }

  /**
   * A fixed theme state whose setTheme does nothing; the merged context only has to carry it.
   */
  private val theme = object : SelectedThemeState {
    override val theme: StateFlow<Pair<ThemeId, Long>> = MutableStateFlow(ThemeId("dark") to 0L)
    override fun setTheme(themeId: ThemeId) {}
  }

  private suspend fun merged(keychain: KeychainApi?): CoroutineContext {
    val localStorage = createLocalStorage(home.paths)
    // The trusted plugins key is filled with an empty JSON list before merging.
    localStorage.localStorage.putString(trustedPluginsStateKey, "[]")
    return mergedContext(
      CompletableDeferred(home.paths), CompletableDeferred(emptyMap()), CompletableDeferred(emptyMap()), CompletableDeferred(emptyMap()),
      CompletableDeferred(NoHttpClientApi), CompletableDeferred(localStorage), DockExit("test"), CompletableDeferred(keychain),
      CompletableDeferred(EmptyCoroutineContext), CompletableDeferred(LocalStorageState(trustedPluginsStateKey, MutableStateFlow(null))),
      CompletableDeferred(theme), MachineIdManager::getAnonymizedMachineId, CompletableDeferred(DesktopFileManager(home.root)),
      CompletableDeferred<TrustManager>(), DockModuleLayersStorage(),
    )
  }

  @Test
  fun `the merged context holds the dock's services and tells a new user from a returning one`() = runBlocking {
    val first = merged(keychain = null)
    assertSame(home.paths, first[DockPaths])
    listOf(LocalStorage, DockExit, LocalStorageState, SelectedThemeState, FileManagerCoroutineContextElement, fleet.net.HttpClientApi).forEach {
      assertNotNull(first[it], "$it")
    }
    assertEquals(true, first[isNewUser]!!.value)
    assertNull(first[KeychainApi])
    withKeychain(home.root.resolve("config")) { keychain ->
      val second = merged(keychain)
      // The second merge opens local storage in the home that the first merge already created, so
      // the user is no longer new. With a keychain given, that same instance is in the context.
      assertEquals(false, second[isNewUser]!!.value)
      assertSame(keychain, second[KeychainApi])
    }
  }
}
