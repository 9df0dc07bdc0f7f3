// Stand-in for the serialization helpers the dock imports: two configured kotlinx Json instances.
package fleet.util.serialization

import kotlinx.serialization.json.Json

val defaultJson: Json = Json { ignoreUnknownKeys = true }

val lenientJson: Json = Json {
  ignoreUnknownKeys = true
  isLenient = true
}
