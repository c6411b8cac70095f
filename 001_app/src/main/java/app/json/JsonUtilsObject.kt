package app.json

import app.json2.JsonCodec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The JSON helpers of this package under one name, as the callers call them: a codec for a Json
 * instance, and the JsonObject field readers.
 */
object JsonUtils {
    @JvmStatic
    fun getJsonParser(codec: JsonCodec): JsonCodec = codec

    @JvmStatic
    fun getJsonParser(json: Json): JsonCodec = JsonCodec.of(json)

    @JvmStatic
    fun create(codec: JsonCodec): JsonCodec = codec

    @JvmStatic
    fun create(json: Json): JsonCodec = JsonCodec.of(json)

    @JvmStatic
    fun with(codec: JsonCodec): JsonCodec = codec

    @JvmStatic
    fun getString(json: JsonObject, key: String): String = json.getString(key)

    @JvmStatic
    fun getObject(json: JsonObject, key: String): JsonObject? = json.getObject(key)

    @JvmStatic
    fun getInt(json: JsonObject, key: String, def: Int): Int = json.getInt(key, def)

    @JvmStatic
    fun getLong(json: JsonObject, key: String): Long = json.getLong(key)
}
