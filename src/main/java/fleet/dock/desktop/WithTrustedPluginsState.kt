package fleet.dock.desktop

import fleet.dock.api.LocalStorageState
import fleet.dock.connectors.trustedPluginsStateKey
import fleet.dock.connectors.withState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun CoroutineScope.withTrustedPluginsState(
  localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  consumer: suspend (LocalStorageState) -> Unit,
) {
  // Suspends until local storage exists. A failed creation rethrows here, before consumer runs.
  withState(localStorageCreationResult.await().localStorage, trustedPluginsStateKey) {
    consumer(it)
  }
}
