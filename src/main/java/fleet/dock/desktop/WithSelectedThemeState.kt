/*
 * Reads the saved theme id from local storage, or else from the dock state key, or else uses the
 * default theme. It exposes that id through a SelectedThemeState that is also installed in the
 * coroutine context while body runs, and it writes the last selected id back when body exits.
 */
package fleet.dock.desktop

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.ThemeId
import fleet.dock.api.getString
import fleet.dock.api.putString
import fleet.dock.impl.DOCK_STATE18_KEY
import fleet.themes.DEFAULT_THEME
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

internal val THEME_ID_KEY = LocalStorageKey("theme", "1")

suspend fun withSelectedThemeState(localStorage: LocalStorage,
                                   body: suspend CoroutineScope.(SelectedThemeState) -> Unit) {
  spannedScope("withSelectedThemeState") {
    val initialThemeId =
      span("read theme state") {
        val serialized = localStorage.getString(THEME_ID_KEY) ?: localStorage.getString(DOCK_STATE18_KEY) // preserve theme from dock "as is"
        val theme = serialized?.let {
          // A stored value that fails to decode is logged and treated as absent, so the default
          // theme is used.
          runCatching {
            defaultJson.decodeFromString<ThemeIdSerializable>(serialized).theme
          }.onFailure {
            WithSelectedThemeState.logger.error(it) { "could not read theme from json: $serialized" }
          }.getOrNull()
        }
        theme ?: DEFAULT_THEME.id.id
      }

    // The counter is needed because StateFlow drops a value equal to the current one. For example,
    // ("a", 0) followed by setTheme("a") becomes ("a", 1), so collectors still see an emission.
    val themeState = MutableStateFlow(ThemeId(initialThemeId) to 0L)
    val themeToken = object : SelectedThemeState {
      override val theme get() = themeState.asStateFlow()
      override fun setTheme(themeId: ThemeId) {
        themeState.update { themeId to it.second + 1L }
      }
    }
    // Code inside body can find the same token through its coroutine context.
    withContext(themeToken) {
      try {
        body(themeToken)
      }
      finally {
        // the selected theme is persisted even when the body fails
        val serialized = Json.encodeToString(ThemeIdSerializable(themeState.value.first.id))
        localStorage.putString(THEME_ID_KEY, serialized)
      }
    }
  }
}

private object WithSelectedThemeState {
  val logger: KLogger = KLoggers.logger(WithSelectedThemeState::class)
}
