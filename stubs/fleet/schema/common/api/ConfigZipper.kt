// Stand-in for the host editor's run-configuration schema: a zipper over a configuration's tree of
// objects, properties, arrays and values, as JSON.
package fleet.schema.common.api

import fleet.api.FileAddress
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One place in a configuration: an object, an array or a value, or a property of an object (whose
 * [value] is the property's value and whose [propertyName] is set). [index] is the place's index in
 * its array.
 */
class ConfigZipper(
  val value: JsonElement,
  val parent: ConfigZipper? = null,
  val propertyName: String? = null,
  val index: Int = 0,
  private val fileAddress: FileAddress? = null,
) {
  /** The configuration file this place is in. */
  val correspondingFileAddress: FileAddress? get() = fileAddress ?: parent?.correspondingFileAddress

  /** The property named [name] of this object. */
  fun property(name: String): ConfigZipper? =
    (value as? JsonObject)?.get(name)?.let { ConfigZipper(it, this, name) }

  /** The value of this property, or the element at [index] of this array. */
  fun down(index: Int = 0): ConfigZipper? = when {
    propertyName != null -> ConfigZipper(value, this)
    value is JsonArray -> value.getOrNull(index)?.let { ConfigZipper(it, this, index = index) }
    else -> null
  }
}

fun ConfigZipper.asString(): String? = (value as? JsonPrimitive)?.takeIf { it.isString }?.content

/** The value of this property's sibling property [name]. */
fun ConfigZipper.siblingPropertyValue(name: String): ConfigZipper? = parent?.property(name)?.down()

fun <T> T.toConfigZipper(serializer: SerializationStrategy<T>): ConfigZipper =
  ConfigZipper(Json.encodeToJsonElement(serializer, this))
