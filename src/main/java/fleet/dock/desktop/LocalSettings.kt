/*
 * Looks up one captured local setting by key and parses its string value as JSON. It gives null
 * when nothing was captured or the key is absent.
 */
package fleet.dock.desktop

import fleet.dock.connectors.capturedLocalSettings
import fleet.util.serialization.lenientJson

import kotlinx.serialization.json.JsonElement

suspend fun readLocalSetting(settingsKey: String): JsonElement? {
  val localSettings = capturedLocalSettings()
  return if (localSettings != null) {
    readLocalSetting(localSettings, settingsKey)
  }
  else {
    null
  }
}

fun readLocalSetting(localSettings: Map<String, String>, settingsKey: String): JsonElement? {
  return localSettings.get(settingsKey)?.let { settingsValue ->
    lenientJson.parseToJsonElement(settingsValue)
  }
}
