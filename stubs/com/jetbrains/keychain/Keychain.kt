// Stand-in for the OS keychain, which is a device: passwords are kept in a file in the config
// directory, so a later start reads what an earlier one stored.
package com.jetbrains.keychain

import java.io.File
import java.util.Properties

interface KeychainBackend {
  fun getPassword(service: String, account: String): String?
  fun setPassword(service: String, account: String, password: String)
}

class FileKeychainBackend(private val file: File) : KeychainBackend {
  private fun load() = Properties().apply { if (file.exists()) file.inputStream().use(::load) }

  override fun getPassword(service: String, account: String): String? = synchronized(this) { load().getProperty("$service/$account") }

  /** An empty password removes the entry. */
  override fun setPassword(service: String, account: String, password: String) = synchronized(this) {
    val properties = load()
    if (password.isEmpty()) properties.remove("$service/$account") else properties.setProperty("$service/$account", password)
    file.parentFile.mkdirs()
    file.outputStream().use { properties.store(it, null) }
  }
}

fun selectBackend(configDirectory: File): KeychainBackend = FileKeychainBackend(File(configDirectory, "keychain.properties"))
