// Stand-in for the tracing configuration the dock imports.
package fleet.reporting.shared.config

object TracingConfigProperties {
  val schemaGenerationMode: Boolean get() = System.getProperty("dock.tracing.schemaGeneration").toBoolean()
}
