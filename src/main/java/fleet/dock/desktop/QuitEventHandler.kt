/*
 * Handles Quit window events by asking DockExit to quit, then reports each event as handled.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.extensions.Quit

internal class QuitEventHandler(private val shutdown: DockExit)  : (Event<Quit>) -> EventHandlerResult {
  override fun invoke(event: Event<Quit>): EventHandlerResult {
    shutdown.quit()
    return EventHandlerResult.Handled
  }
}
