// Stand-in for the FUS connector keys the dock imports.
package fleet.dock.connectors.fus

import fleet.dock.api.DockContextElementKey
import kotlinx.coroutines.flow.MutableStateFlow

val aiFusAllowedStateFlow = DockContextElementKey<MutableStateFlow<Boolean?>>("aiFusAllowed")
