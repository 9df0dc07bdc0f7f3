// Stand-in for the FUS API the dock imports.
package fleet.reporting.fus.api

interface FusApi {
  fun logEvent(group: String, eventId: String, data: Map<String, Any?> = emptyMap())
}
