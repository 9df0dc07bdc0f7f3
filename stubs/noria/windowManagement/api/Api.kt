// Stand-in for the window manager API the dock imports. The window manager is a renderer and is
// not rebuilt: a window manager here is an event queue where the host delivers events, the windows
// it knows of, and what the dock registered with it.
package noria.windowManagement.api

import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

interface EventType<T : Any>

class Event<T : Any>(val type: EventType<T>, val payload: T)

enum class EventHandlerResult { Handled, Unhandled }

/** Hands this event to [handler] when it is of [type]; null otherwise. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> Event<*>.letIfIs(type: EventType<T>, handler: (Event<T>) -> EventHandlerResult): EventHandlerResult? =
  if (this.type == type) handler(this as Event<T>) else null

fun interface EventHandlerRegistration {
  fun cancel()
}

class Window(private val properties: Map<Any, Any?>) {
  @Suppress("UNCHECKED_CAST")
  fun <T> get(key: WindowPropertyKey<T>): T? = properties[key] as T?
}

class WindowPropertyKey<T>(val name: String)

abstract class WindowManager {
  /** Events from the host, dispatched by the event loop. */
  val events = Channel<Event<*>>(Channel.UNLIMITED)
  val windowList: MutableList<Window> = java.util.concurrent.CopyOnWriteArrayList()
  val registeredFonts: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
  @Volatile
  var dockIconPath: String? = null

  fun postEvent(event: Event<*>) {
    events.trySend(event)
  }
}

interface FileManager {
  val userHome: Path
}

class FileManagerCoroutineContextElement(val fileManager: FileManager) : AbstractCoroutineContextElement(FileManagerCoroutineContextElement) {
  companion object Key : CoroutineContext.Key<FileManagerCoroutineContextElement>
}

/** Completed once the dock's fonts are registered. */
val fontRegistrationLatch = CompletableDeferred<Unit>()
