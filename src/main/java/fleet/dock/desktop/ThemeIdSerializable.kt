package fleet.dock.desktop

import kotlinx.serialization.Serializable

/**
 * Private to this file; encodes as one field, theme, holding a string.
 */
@Serializable
private data class ThemeIdSerializable(val theme: kotlin.String)
