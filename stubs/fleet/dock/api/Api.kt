// Stand-in for the dock API the dock imports: dock exit, paths, local storage, keychain, theme,
// context elements and the dock API that runs past the licence step.
package fleet.dock.api

import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.StateFlow

/** Ends the dock: [quit] asks for the exit, [join] waits for it. */
class DockExit(val name: String) : AbstractCoroutineContextElement(DockExit) {
  companion object Key : CoroutineContext.Key<DockExit>

  private val exit = CompletableDeferred<Unit>()

  val isQuitting: Boolean get() = exit.isCompleted

  fun quit() {
    exit.complete(Unit)
  }

  suspend fun join() {
    exit.await()
  }
}

data class DockPathKey(val name: String)

class DockPaths(private val paths: Map<DockPathKey, Path>) : AbstractCoroutineContextElement(DockPaths) {
  companion object Key : CoroutineContext.Key<DockPaths>

  fun getPath(key: DockPathKey): Path? = paths[key]
}

data class DockContextElementKey<T>(val name: String) : CoroutineContext.Key<DockContextElement<T>>

class DockContextElement<T>(val dockKey: DockContextElementKey<T>, val value: T) : CoroutineContext.Element {
  override val key: CoroutineContext.Key<*> get() = dockKey
}

data class LocalStorageKey(val name: String, val version: String)

/** Strings kept under keys across starts. */
interface LocalStorage : CoroutineContext.Element {
  companion object Key : CoroutineContext.Key<LocalStorage>

  override val key: CoroutineContext.Key<*> get() = Key

  fun read(key: LocalStorageKey): String?

  fun write(key: LocalStorageKey, value: String?)
}

fun LocalStorage.getString(key: LocalStorageKey): String? = read(key)

fun LocalStorage.putString(key: LocalStorageKey, value: String?) = write(key, value)

/** A piece of state kept in local storage under one key while the dock runs. */
class LocalStorageState(val storageKey: LocalStorageKey, val state: kotlinx.coroutines.flow.MutableStateFlow<String?>) :
  AbstractCoroutineContextElement(LocalStorageState) {
  companion object Key : CoroutineContext.Key<LocalStorageState>
}

data class KeychainKey(val service: String, val account: String)

interface KeychainApi : CoroutineContext.Element {
  companion object Key : CoroutineContext.Key<KeychainApi>

  override val key: CoroutineContext.Key<*> get() = Key

  val cacheState: StateFlow<Map<KeychainKey, String>>
  val meta: Map<String, String>

  suspend fun invalidate(key: KeychainKey)
  suspend fun getPassword(key: KeychainKey): Result<String?>
  suspend fun setPassword(key: KeychainKey, password: String)
}

data class ThemeId(val id: String)

interface SelectedThemeState : CoroutineContext.Element {
  companion object Key : CoroutineContext.Key<SelectedThemeState>

  override val key: CoroutineContext.Key<*> get() = Key

  /** The selected theme and a counter that grows on every selection. */
  val theme: StateFlow<Pair<ThemeId, Long>>

  fun setTheme(themeId: ThemeId)
}

/** What runs the dock once the licence agreement is accepted. */
interface DockApi {
  suspend fun start(shipScope: ShipScope)
}
