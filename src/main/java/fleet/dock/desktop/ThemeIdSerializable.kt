package fleet.dock.desktop

import kotlinx.serialization.Serializable

/**
 * Encodes as one field, theme, holding a string.
 */
@Serializable
internal data class ThemeIdSerializable(val theme: String)
