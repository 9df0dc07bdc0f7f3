package fleet.dock.desktop

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

class HttpApiExclusiveBlock(
  private val consumer: suspend (CoroutineContext) -> Unit,
) {
  /**
   * The scope argument is ignored; only context reaches consumer.
   */
  suspend operator fun invoke(scope: CoroutineScope, context: CoroutineContext) {
    consumer(context)
  }
}
