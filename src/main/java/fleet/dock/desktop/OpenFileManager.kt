/*
 * Builds a FileManager through the skiko window-management implementation, handing it the user
 * home path.
 */
package fleet.dock.desktop

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import noria.windowManagement.api.FileManager
import noria.windowManagement.impl.skiko.createFileManager

internal suspend fun CoroutineScope.openFileManager(userHome: Path): FileManager {
  return createFileManager(userHome)
}
