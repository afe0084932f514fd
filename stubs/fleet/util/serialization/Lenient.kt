// Stand-in for the host editor's lenient decoding.
package fleet.util.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

private val lenient = Json { ignoreUnknownKeys = true; isLenient = true }

fun <T> JsonElement.lenientDecodeOrNull(serializer: KSerializer<T>): T? =
  runCatching { lenient.decodeFromJsonElement(serializer, this) }.getOrNull()
