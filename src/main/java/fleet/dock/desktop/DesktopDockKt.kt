/*
 * Holds shared startup constants and creates the local storage together with a first-run flag.
 */
package fleet.dock.desktop

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.impl.inDirectory
import fleet.dock.impl.localStoragePath
import kotlin.io.path.exists

/**
 * System property naming the render mode, set to headless during post-installation.
 */
internal const val NORIA_RENDER_MODE = "noria.render.mode"
internal const val SHUTDOWN_TIMEOUT_MS = 60_000L

internal fun createLocalStorage(dockPaths: DockPaths): LocalStorageCreationResult {
  val localStoragePath = localStoragePath(dockPaths)
  val storage = LocalStorage.inDirectory(localStoragePath)
  // A first run means the storage directory was not found.
  return LocalStorageCreationResult(storage, isFirstRun = !localStoragePath.exists())
}
