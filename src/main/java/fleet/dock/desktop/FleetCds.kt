/*
 * Walks a module layer and all its ancestor layers, and loads every class file found in each
 * module's packages, then logs how many distinct classes loaded. Modules with their own loader are
 * scanned through the jar or directory URLs that loader returns. Boot-loader modules are read from
 * the jrt file system instead. Each failure, whether for one class or one package, is logged and
 * skipped, and names in the ignore set are never loaded.
 */
package fleet.dock.desktop

import com.intellij.util.lang.ImmutableZipFile

import fleet.util.logging.KLoggers

import java.net.URI
import java.net.URL
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.Paths
import java.util.ArrayDeque

import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

private val logger by lazy { KLoggers.logger {} }

/**
 * These are exact binary names, with nested classes written with $. loadClass skips them and
 * reports them as not loaded.
 */
private val ignoreClasses = hashSetOf(
  "ch.qos.logback.classic.ViewStatusMessagesServlet",
  "ch.qos.logback.classic.helpers.MDCInsertingServletFilter",
  "ch.qos.logback.classic.selector.servlet.ContextDetachingSCL",
  "ch.qos.logback.classic.selector.servlet.LoggerContextFilter",
  "ch.qos.logback.classic.servlet.LogbackServletContainerInitializer",
  "ch.qos.logback.classic.servlet.LogbackServletContextListener",
  "ch.qos.logback.core.net.LoginAuthenticator",
  "ch.qos.logback.core.status.ViewStatusMessagesServletBase",
  "io.opentelemetry.exporter.internal.grpc.MarshalerInputStream",
  "io.opentelemetry.exporter.internal.grpc.MarshalerServiceStub",
  "io.opentelemetry.exporter.otlp.internal.OtlpLogRecordExporterProvider",
  "io.opentelemetry.exporter.otlp.internal.OtlpMetricExporterProvider",
  "io.opentelemetry.exporter.otlp.internal.OtlpSpanExporterProvider",
  "io.opentelemetry.exporter.otlp.logs.MarshalerLogsServiceGrpc\$1",
  "io.opentelemetry.exporter.otlp.logs.MarshalerLogsServiceGrpc\$2",
  "io.opentelemetry.exporter.otlp.logs.MarshalerLogsServiceGrpc\$LogsServiceFutureStub",
  "io.opentelemetry.exporter.otlp.metrics.MarshalerMetricsServiceGrpc\$1",
  "io.opentelemetry.exporter.otlp.metrics.MarshalerMetricsServiceGrpc\$2",
  "io.opentelemetry.exporter.otlp.metrics.MarshalerMetricsServiceGrpc\$MetricsServiceFutureStub",
  "io.opentelemetry.exporter.otlp.trace.MarshalerTraceServiceGrpc\$1",
  "io.opentelemetry.exporter.otlp.trace.MarshalerTraceServiceGrpc\$2",
  "io.opentelemetry.exporter.otlp.trace.MarshalerTraceServiceGrpc\$TraceServiceFutureStub",
)

fun loadAllClasses(moduleLayer: ModuleLayer) {
  logger.info { "Loading all classes for AppCDS classes list" }
  val jrtFs = FileSystems.getFileSystem(URI.create("jrt:/"))
  val systemClassLoader = ClassLoader.getSystemClassLoader()
  val loadedClassesNames = mutableSetOf<String>()

  for (layer in allLayers(moduleLayer)) {
    for (module in layer.modules()) {
      logger.info { "Loading module ${module.name}" }
      val classLoader = module.classLoader
      for (packageName in module.packages) {
        logger.info { "Package $packageName" }

        val packagePath = packageName.replace('.', '/')

        // A null loader means the boot loader. Its classes are listed from the jrt image and
        // loaded through the system loader, whose delegation reaches the boot loader.
        if (classLoader != null) {
          // A failure here drops only the rest of this package's resources, not other packages.
          runCatching {
            val resources = classLoader.getResources("$packagePath/")
            while (resources.hasMoreElements()) {
              val resource = resources.nextElement()
              if (resource.protocol == "jar") {
                // the jar file itself is the part of the URL before '!'
                val jarName = resource.file.substringBefore('!')
                ImmutableZipFile.load(Path.of(URL(jarName).toURI())).use { zf ->
                  zf.processResources(packagePath, { name -> name.endsWith(".class") }) { entryName, _ ->
                    val className = entryName.replace('/', '.').removeSuffix(".class")
                    if (loadClass(className, classLoader)) {
                      loadedClassesNames.add(className)
                    }
                  }
                }
              }
              else {
                // Any non-jar URL is turned into a Path. A scheme without an installed file system
                // provider throws and lands in this package's onFailure.
                val path = Paths.get(URI.create(resource.toString()))
                val classNames = loadAllClassesInPath(path, packageName, classLoader)
                loadedClassesNames.addAll(classNames)
              }
            }
          }.onFailure { e ->
            logger.error(e) { "Failed to load package $packageName" }
          }
        }
        else {
          val path = jrtFs.getPath("/modules/${module.name}/$packagePath")
          val classNames = loadAllClassesInPath(path, packageName, systemClassLoader)
          loadedClassesNames.addAll(classNames)
        }
      }
    }
  }

  logger.info { "Loaded classes count: ${loadedClassesNames.size}" }
}

private fun loadAllClassesInPath(path: Path, packageName: String, classLoader: ClassLoader): Set<String> {
  val loadedClassesNames = mutableSetOf<String>()
  runCatching {
    // This lists only direct .class entries and skips subdirectories, so subpackages are left to
    // their own package pass. An error stops the listing but keeps the names already loaded.
    for (file in path.listDirectoryEntries("*.class")) {
      val className = packageName + "." + file.name.removeSuffix(".class")
      if (loadClass(className, classLoader)) {
        loadedClassesNames.add(className)
      }
    }
  }.onFailure { e ->
    logger.error(e) { "Failed to load package $packageName from $path" }
  }
  return loadedClassesNames
}

private fun loadClass(className: String, classLoader: ClassLoader) : Boolean =
  runCatching {
    if (className !in ignoreClasses) {
      logger.trace { "Class $className" }
      classLoader.loadClass(className)
      true
    } else {
      logger.trace { "Ignored class $className"}
      false
    }
  }.onFailure { e ->
    logger.error(e) { "Failed to load class $className" }
  }.getOrDefault(false)

/**
 * Does a depth-first preorder walk of the layer graph, using the deque as a stack. Parents are
 * pushed in reverse so the first parent is popped first, and visited keeps a shared ancestor to
 * one entry. For example, L with parents [A, B], both with parent boot, yields L, A, boot, B.
 */
private fun allLayers(moduleLayer: ModuleLayer): List<ModuleLayer> {
  val list = mutableListOf<ModuleLayer>()
  val visited = mutableSetOf(moduleLayer)

  val queue = ArrayDeque<ModuleLayer>()
  queue.push(moduleLayer)

  while (queue.isNotEmpty()) {
    val layer = queue.pop()
    list += layer
    for (parent in layer.parents().reversed()) {
      if (visited.add(parent)) {
        queue.push(parent)
      }
    }
  }
  return list
}
