/*
 * Wraps an event handler registry as a plain function value, so invoking it with an event returns
 * whatever the registry's runHandlers gives back.
 */
package fleet.dock.desktop

import noria.windowManagement.api.Event
import noria.windowManagement.api.EventHandlerResult
import noria.windowManagement.extensions.EventHandlerRegistryImpl

internal class EventHandlerFunction(private val eventHandlerRegistry: EventHandlerRegistryImpl) : (Event<*>) -> EventHandlerResult {
  override fun invoke(event: Event<*>): EventHandlerResult {
    return eventHandlerRegistry.runHandlers(event)
  }
}
