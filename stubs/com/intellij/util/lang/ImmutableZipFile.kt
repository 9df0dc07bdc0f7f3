// Stand-in for the zip reader the dock imports, over java.util.zip.
package com.intellij.util.lang

import java.io.Closeable
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class ImmutableZipFile private constructor(private val zip: ZipFile) : Closeable {
  /** Hands each entry directly in [directory] whose name passes [nameFilter] to [consumer]. */
  fun processResources(directory: String, nameFilter: (String) -> Boolean, consumer: (String, ZipEntry) -> Unit) {
    val prefix = if (directory.isEmpty()) "" else "${directory.trimEnd('/')}/"
    for (entry in zip.entries()) {
      val rest = entry.name.removePrefix(prefix)
      if (entry.name.startsWith(prefix) && !entry.isDirectory && '/' !in rest && nameFilter(rest)) {
        consumer(entry.name, entry)
      }
    }
  }

  override fun close() = zip.close()

  companion object {
    fun load(path: Path): ImmutableZipFile = ImmutableZipFile(ZipFile(path.toFile()))
  }
}
