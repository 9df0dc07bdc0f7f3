package fleet.dock.desktop

import fleet.dock.api.SelectedThemeState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun CoroutineScope.withSelectedTheme(
  localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  consumer: suspend (SelectedThemeState) -> Unit,
) {
  // Waits for local storage. A creation failure rethrows here, so consumer never runs.
  withSelectedThemeState(localStorageCreationResult.await().localStorage) {
    consumer(it)
  }
}
