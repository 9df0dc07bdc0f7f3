package fleet.dock.desktop

import fleet.dock.api.LocalStorage

/**
 * The opened local storage, and whether its directory did not exist yet when it was opened.
 */
class LocalStorageCreationResult(val localStorage: LocalStorage, val isFirstRun: Boolean)
