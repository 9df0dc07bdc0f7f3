// Stand-in for the window manager extensions the dock imports: the event loop, its handler
// registry, the dock's events and window properties.
package noria.windowManagement.extensions

import fleet.util.logging.KLoggers
import java.util.Optional
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerRegistration
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.api.EventType
import noria.windowManagement.api.Window
import noria.windowManagement.api.WindowManager
import noria.windowManagement.api.WindowPropertyKey

private val logger = KLoggers.logger("eventLoop")

object Quit : EventType<Quit>

data class OpenFilesRequest(val files: List<String>) {
  companion object : EventType<OpenFilesRequest>
}

data class OpenUrlsRequest(val urls: List<String>) {
  companion object : EventType<OpenUrlsRequest>
}

val Event<OpenFilesRequest>.files: List<String> get() = payload.files

val Event<OpenUrlsRequest>.urls: List<String> get() = payload.urls

object WindowPropertyKeys {
  val ownerId = WindowPropertyKey<Optional<String>>("ownerId")
  val focusTimestamp = WindowPropertyKey<Long>("focusTimestamp")
}

fun <T> Optional<T>.getOrNull(): T? = orElse(null)

val WindowManager.windows: List<Window> get() = windowList

fun registerAssetFont(windowManager: WindowManager, path: String) {
  windowManager.registeredFonts.add(path)
}

fun WindowManager.setDockIconPath(path: String) {
  dockIconPath = path
}

/** Handlers tried in registration order until one handles the event. */
class EventHandlerRegistryImpl : AbstractCoroutineContextElement(EventHandlerRegistryImpl) {
  companion object Key : CoroutineContext.Key<EventHandlerRegistryImpl>

  private val handlers = java.util.concurrent.CopyOnWriteArrayList<(Event<*>) -> EventHandlerResult>()

  fun registerHandler(handler: (Event<*>) -> EventHandlerResult): EventHandlerRegistration {
    handlers.add(handler)
    return EventHandlerRegistration { handlers.remove(handler) }
  }

  fun runHandlers(event: Event<*>): EventHandlerResult =
    handlers.firstOrNull { it(event) == EventHandlerResult.Handled }?.let { EventHandlerResult.Handled } ?: EventHandlerResult.Unhandled
}

class EventLoopContinuation {
  @Volatile
  var exited = false
    private set

  /** Dispatches the window manager's events to [eventHandler] until [block] ends or an exit is asked for. */
  suspend fun runEventLoop(windowManager: WindowManager, eventHandler: (Event<*>) -> EventHandlerResult, block: suspend CoroutineScope.() -> Unit) = coroutineScope {
    logger.info { "Event loop started" }
    val loop = launch {
      for (event in windowManager.events) {
        if (exited) break
        val result = eventHandler(event)
        logger.info { "${event.payload::class.simpleName ?: event.payload}: $result" }
      }
    }
    try {
      block()
    }
    finally {
      loop.cancel()
      logger.info { "Event loop ended" }
    }
  }

  fun exitGracefully() {
    logger.info { "Event loop exit requested" }
    exited = true
  }
}

suspend fun eventLoop(exceptionHandler: CoroutineExceptionHandler, block: suspend CoroutineScope.(EventLoopContinuation) -> Unit) =
  withContext(exceptionHandler) { block(EventLoopContinuation()) }
