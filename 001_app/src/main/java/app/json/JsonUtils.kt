/*
 * Small JsonObject readers that give a default instead of failing when a key is missing or its
 * primitive holds no usable value: an empty string, null for non-objects, the caller's default, or
 * 0L. jsonParser exposes Json.Default through a lazy delegate.
 */
package app.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

val jsonParserLazy = lazy { Json.Default }

val Json.Default.jsonParser: Json by jsonParserLazy

fun JsonObject.getString(key: String) = this[key]?.jsonPrimitive?.contentOrNull ?: ""

fun JsonObject.getObject(key: String): JsonObject? {
  return this[key] as? JsonObject
}

fun JsonObject.getInt(key: String, def: Int): Int {
  val n = this[key]?.jsonPrimitive?.intOrNull
  return n ?: def
}

fun JsonObject.getLong(key: String): Long {
  return this[key]?.jsonPrimitive?.longOrNull ?: 0L
}
