/*
 * Wraps a keychain backend in a KeychainApi that caches passwords in a state flow and sends every
 * backend read and write through one channel. A single coroutine takes requests from that channel
 * in turn and runs them on the IO dispatcher. Callers send a request carrying a deferred and
 * suspend until the consumer updates the cache and completes it, or fails it. The backend is
 * created lazily, on the first request that reaches it, and the body runs while the consumer is
 * active.
 */
package fleet.dock.desktop.os

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.keychain.selectBackend
import fleet.dock.api.KeychainApi
import fleet.dock.api.KeychainKey
import fleet.tracing.spannedScope
import fleet.util.async.use
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Only passes a factory here, so the backend is chosen from the config directory on first use, not
 * on entry.
 */
suspend fun withKeychain(configDirectory: Path, body: suspend CoroutineScope.(KeychainApi) -> Unit) {
  withKeychain({ selectBackend(configDirectory.toFile()) }, body = body)
}

suspend fun withKeychain(
  backendFn: () -> KeychainBackend,
  body: suspend CoroutineScope.(KeychainApi) -> Unit
) {
  spannedScope("withKeychain") {
    val keychainCache = MutableStateFlow(mapOf<KeychainKey, String>())
    // Guarded by its own lock because meta can be read from any thread while the lazy backend
    // fills it on an IO thread.
    val metaMap = LinkedHashMap<String, String>()
    val backend = lazy {
      // The backend is created with this module's class loader as the thread's context class loader.
      val context = Thread.currentThread().contextClassLoader
      try {
        Thread.currentThread().contextClassLoader = object {}.javaClass.classLoader
        backendFn().also { backend ->
          synchronized(metaMap) {
            metaMap["name"] = backend::class.simpleName!!
          }
        }
      } finally {
        // Restored in finally so a failing factory still leaves the IO thread with its previous
        // loader.
        Thread.currentThread().contextClassLoader = context
      }
    }
    // A request still in the channel when it is closed or cancelled fails its caller instead of
    // leaving it suspended forever.
    val channel = Channel<PasswordRequest>(onUndeliveredElement = {
      it.deferred.completeExceptionally(RuntimeException("Couldn't perform password request"))
    })
    val keychain = object : KeychainApi {
      override val cacheState: StateFlow<Map<KeychainKey, String>>
        get() = keychainCache.asStateFlow()

      override suspend fun invalidate(key: KeychainKey) {
        keychainCache.update { it - key }
      }

      override val meta: Map<String, String>
        get() = synchronized(metaMap) { metaMap.toMap() }

      // A cache hit returns at once; on a miss the consumer fetches the entry and the cache is
      // read again, so a missing entry gives success(null).
      override suspend fun getPassword(key: KeychainKey): Result<String?> {
        val passwords = keychainCache.value
        return passwords[key]?.let(Result.Companion::success) ?: run {
          updatePasswordFromKeychain(key)
          Result.success(keychainCache.value[key])
        }
      }

      override suspend fun setPassword(key: KeychainKey, password: String) {
        val deferred = CompletableDeferred<Unit>()
        channel.send(PasswordRequest.SetRequest(key, password, deferred))
        deferred.await()
      }

      private suspend fun updatePasswordFromKeychain(key: KeychainKey) {
        val deferred = CompletableDeferred<Unit>()
        channel.send(PasswordRequest.GetRequest(key, deferred))
        deferred.await()
      }
    }

    // One consumer runs requests strictly in send order, so a get sent after a set sees that set's
    // result.
    launch {
      channel.consumeEach { request ->
        runCatching {
          runInterruptible(Dispatchers.IO) {
            when (request) {
              is PasswordRequest.GetRequest -> {
                // A null from the backend leaves the cache unchanged, so later calls ask the
                // backend again.
                backend.value.getPassword(request.key.service, request.key.account)?.also { value ->
                  keychainCache.update {
                    it + (request.key to value)
                  }
                }
              }
              is PasswordRequest.SetRequest -> {
                backend.value.setPassword(request.key.service, request.key.account, request.password)
                keychainCache.update {
                  // An empty password counts as a deletion: the key is dropped from the cache
                  // rather than stored as "".
                  if (request.password == "") {
                    it - request.key
                  } else {
                    it + (request.key to request.password)
                  }
                }
              }
            }
            // Completed only after the cache update, so a waiting getPassword rereads a cache that
            // already holds the value.
            request.deferred.complete(Unit)
          }
        }.onFailure { t ->
          request.deferred.completeExceptionally(RuntimeException(t))
        }
      }
    }.use {
      body(keychain)
    }
  }
}

/**
 * Null until the first request has created the backend and recorded its class name.
 */
val KeychainApi.name: String?
  get() {
    return meta["name"]
  }

/**
 * A request to the backend, completed once the cache holds its result.
 */
internal sealed class PasswordRequest(val key: KeychainKey, val deferred: CompletableDeferred<Unit>) {
  class GetRequest(key: KeychainKey, deferred: CompletableDeferred<Unit>) : PasswordRequest(key, deferred)
  class SetRequest(key: KeychainKey, val password: String, deferred: CompletableDeferred<Unit>) : PasswordRequest(key, deferred)
}
