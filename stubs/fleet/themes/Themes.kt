// Stand-in for the themes the dock imports.
package fleet.themes

import fleet.dock.api.ThemeId

data class Theme(val id: ThemeId)

val DEFAULT_THEME = Theme(ThemeId("dark"))
