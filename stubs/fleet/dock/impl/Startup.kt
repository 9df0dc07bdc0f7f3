// Stand-in for the dock runtime the dock imports: debug probes, logging, run modes, paths, local
// storage, metadata, shell environment, dock exit and shutdown blocking.
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.bootstrap.UserHome
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.PostInstallationType
import fleet.dock.metadata.DockMetadata
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.LogSink
import java.io.PrintStream
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import fleet.util.serialization.defaultJson

private val logger = KLoggers.logger("dock")

/** Thread dumps for a shutdown that hangs. */
class FleetDebugProbes {
  fun dumpThreads(): String = Thread.getAllStackTraces().entries.joinToString("\n\n") { (thread, stack) ->
    "\"${thread.name}\" ${thread.state}\n" + stack.joinToString("\n") { "\tat $it" }
  }
}

/** Hands debug probes to [block] when -Ddock.debug.probes=true, else null. */
fun withDebugProbes(apiModuleLayer: ModuleLayer, block: (FleetDebugProbes?) -> Unit) {
  block(if (System.getProperty("dock.debug.probes").toBoolean()) FleetDebugProbes() else null)
}

fun getConfigDirectoryPath(userHome: Path): Path = userHome.resolve(".dock").resolve("config")

fun getLogsDirectoryPath(userHome: Path): Path = userHome.resolve(".dock").resolve("logs")

/** Writes the log to dock.log in [logsDirectoryPath] as well as to standard error while [block] runs. */
fun <T> withLogging(configDirectoryPath: Path, logsDirectoryPath: Path, block: (KLogger) -> T): T {
  logsDirectoryPath.createDirectories()
  val file = PrintStream(Files.newOutputStream(logsDirectoryPath.resolve("dock.log"), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND), true)
  LogSink.file = file
  return try {
    block(KLoggers.logger("DesktopDock"))
  }
  finally {
    LogSink.file = null
    file.close()
  }
}

sealed class RunMode {
  object Default : RunMode()
  data class PostInstallation(val type: PostInstallationType) : RunMode()
  object GenerateAppCdsClassList : RunMode()

  companion object {
    /** `--postInstallation=required|optional`, `--generateAppCdsClassList`, else the default mode. */
    fun parseFrom(args: Array<String>): RunMode {
      args.firstOrNull { it.startsWith("--postInstallation=") }?.let { arg ->
        val type = PostInstallationType.entries.firstOrNull { it.name.equals(arg.substringAfter('='), ignoreCase = true) }
          ?: throw IllegalArgumentException("Unknown post-installation type in $arg")
        return PostInstallation(type)
      }
      return if ("--generateAppCdsClassList" in args) GenerateAppCdsClassList else Default
    }
  }
}

/** The dock's paths under the user's home; the heap dump goes to the logs directory. */
fun dockPaths(distributionLayout: FleetDistributionLayout, dockVersion: String, logsDirectoryPath: Path): DockPaths {
  val userHome = UserHome.userHome!!
  val dockHome = userHome.resolve(".dock")
  return DockPaths(mapOf(
    DockPathKeys.configPath to getConfigDirectoryPath(userHome),
    DockPathKeys.logsPath to logsDirectoryPath,
    DockPathKeys.heapDumpPath to logsDirectoryPath,
    DockPathKeys.localStoragePath to dockHome.resolve("local-storage"),
    DockPathKeys.lockPath to dockHome.resolve("dock.lock"),
  ))
}

fun localStoragePath(dockPaths: DockPaths): Path = dockPaths.getPath(DockPathKeys.localStoragePath)!!

/** Local storage as one file a key in [directory]; the directory is created on the first write. */
fun LocalStorage.Key.inDirectory(directory: Path): LocalStorage = object : LocalStorage {
  private fun file(key: LocalStorageKey) = directory.resolve("${key.name}.${key.version}")

  override fun read(key: LocalStorageKey): String? = synchronized(this) { file(key).takeIf { it.exists() }?.readText() }

  override fun write(key: LocalStorageKey, value: String?) {
    synchronized(this) {
      if (value == null) {
        file(key).deleteIfExists()
      }
      else {
        directory.createDirectories()
        file(key).writeText(value)
      }
    }
  }
}

val DOCK_STATE18_KEY = LocalStorageKey("dockState", "18")

/** Reads the distribution's dock-metadata.json. */
suspend fun readDockMetadata(distributionLayout: FleetDistributionLayout): DockMetadata =
  defaultJson.decodeFromString(DockMetadata.serializer(), distributionLayout.metadataFile().readText())

class ShellEnv(val env: Map<String, String>, val proxy: Map<String, String>?)

private val PROXY_VARIABLES = setOf("http_proxy", "https_proxy", "no_proxy", "HTTP_PROXY", "HTTPS_PROXY", "NO_PROXY")

/**
 * Runs the distribution's printenv script in the user's shell and reads NAME=value lines; without
 * the script, this process's environment. The proxy part is the proxy variables, null if none.
 */
suspend fun loadShellEnvironment(printenvFile: Path): ShellEnv {
  val env = if (printenvFile.exists()) {
    val process = ProcessBuilder(System.getenv("SHELL") ?: "/bin/sh", printenvFile.toString()).redirectErrorStream(false).start()
    val lines = process.inputStream.bufferedReader().readLines()
    process.waitFor()
    lines.filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
  }
  else {
    System.getenv()
  }
  return ShellEnv(env, env.filterKeys { it in PROXY_VARIABLES }.takeIf { it.isNotEmpty() })
}

/** Runs [body] with a dock exit in its context. */
suspend fun <T> withDockExit(name: String = "dock", body: suspend CoroutineScope.(DockExit) -> T): T {
  val exit = DockExit(name)
  return withContext(exit) { body(exit) }
}

/**
 * Runs [block] and keeps the JVM from shutting down for up to [timeoutMs] while it runs; a shutdown
 * that waits that long writes a thread dump to the logs directory.
 */
suspend fun blockShutdown(timeoutMs: Long, logsDirectoryPath: Path, debugProbes: FleetDebugProbes?, block: suspend () -> Unit) {
  val done = CountDownLatch(1)
  val hook = Thread {
    if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
      logsDirectoryPath.resolve("shutdown-threads.txt").writeText((debugProbes ?: FleetDebugProbes()).dumpThreads())
    }
  }
  Runtime.getRuntime().addShutdownHook(hook)
  try {
    block()
  }
  finally {
    done.countDown()
    runCatching { Runtime.getRuntime().removeShutdownHook(hook) }
  }
}

fun setupHeapDumpPath(path: Path) {
  val bean = ManagementFactory.getPlatformMXBean(com.sun.management.HotSpotDiagnosticMXBean::class.java)
  bean.setVMOption("HeapDumpPath", path.toString())
  logger.info { "Heap dumps go to $path" }
}
