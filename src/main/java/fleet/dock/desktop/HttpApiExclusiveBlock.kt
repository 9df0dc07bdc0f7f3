package fleet.dock.desktop

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

class HttpApiExclusiveBlock(
  private val cc: suspend (CoroutineContext) -> Unit,
) {
  /**
   * The scope argument is ignored; only context reaches cc.
   */
  suspend operator fun invoke(scope: CoroutineScope, context: CoroutineContext) {
    cc(context)
  }
}
