// Stand-in for the structured-concurrency helpers the dock imports: resources that hand a value to
// a consumer and are released when the consumer's body ends, tracked deferreds, and `use` forms.
package fleet.util.async

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

private val logger = KLoggers.logger("async")

/** A value that exists only while [producer] runs: it hands the value to its consumer and cleans up once the consumer returns. */
class Resource<out T>(internal val producer: suspend CoroutineScope.(suspend (T) -> Unit) -> Unit)

fun <T> resource(producer: suspend CoroutineScope.(consumer: suspend (T) -> Unit) -> Unit): Resource<T> = Resource(producer)

fun <T> resourceOf(value: T): Resource<T> = Resource { consumer -> consumer(value) }

/** A resource to be started by [use]; it runs alongside the body of [use] and is released when the body ends. */
class ResourceHandle<out T>(internal val resource: Resource<T>, internal val name: String?) {
  suspend fun <R> use(body: suspend CoroutineScope.(Deferred<T>) -> R): R = coroutineScope {
    val value = CompletableDeferred<T>()
    val released = CompletableDeferred<Unit>()
    val holder = launch {
      resource.producer(this) { acquired ->
        name?.let { logger.info { "$it: acquired" } }
        value.complete(acquired)
        released.await()
      }
      value.completeExceptionally(IllegalStateException("resource ${name ?: ""} ended without a value"))
    }
    try {
      body(value)
    }
    finally {
      released.complete(Unit)
      if (!value.isCompleted) holder.cancel()
      name?.let { logger.info { "$it: released" } }
    }
  }
}

fun <T> Resource<T>.async(): ResourceHandle<T> = ResourceHandle(this, null)

@JvmName("asyncOf")
fun <T> async(resource: Resource<T>): ResourceHandle<T> = resource.async()

fun <T> ResourceHandle<T>.track(name: String): ResourceHandle<T> = ResourceHandle(resource, name)

@JvmName("trackOf")
fun <T> track(handle: ResourceHandle<T>, name: String): ResourceHandle<T> = handle.track(name)

fun <T> Deferred<T>.track(name: String): Deferred<T> = also {
  invokeOnCompletion { cause ->
    if (cause == null) logger.info { "$name: done" } else logger.info { "$name: ${cause::class.simpleName} ${cause.message}" }
  }
}

/** Runs [body] with this deferred and cancels it once the body ends. */
suspend fun <T, R> Deferred<T>.use(body: suspend CoroutineScope.(Deferred<T>) -> R): R =
  try {
    coroutineScope { body(this@use) }
  }
  finally {
    cancel()
  }

/** The same, for a body that takes the scope as its first parameter. */
suspend fun <J : Job, R> J.use(body: suspend (CoroutineScope, J) -> R): R =
  try {
    coroutineScope { body(this, this@use) }
  }
  finally {
    cancel()
  }

/** Runs [body] and cancels this job once the body ends. */
suspend fun <R> Job.use(body: suspend CoroutineScope.() -> R): R =
  try {
    coroutineScope(body)
  }
  finally {
    cancel()
  }

@JvmName("useOf")
suspend fun <T, R> use(deferred: Deferred<T>, body: suspend (CoroutineScope, Deferred<T>) -> R): R = deferred.use(body)

suspend fun <R> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> R): R = supervisorScope { body(this) }

fun logExceptions(logger: () -> KLogger): CoroutineExceptionHandler = CoroutineExceptionHandler { _, t ->
  logger().error(t) { "Unhandled coroutine exception" }
}
