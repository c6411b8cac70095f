package app.parser

import app.netcore.JsonParser
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

/**
 * Base of the cloud reply parsers: the reply envelope {"rst": ..., "data": {...}} is opened here
 * and its "data" object handed on, as an org.json JSONObject to parse (parserKind 24) or as a
 * kotlinx JsonObject to decode (parserKind 25). A reply without a data object gives an empty one.
 */
abstract class Closer(private val parserKind: Int) : JsonParser {
    open fun parse(data: JSONObject): Any? {
        throw UnsupportedOperationException("parse(JSONObject) not supported by " + this::class.java.name)
    }

    open fun decode(json: JsonObject): Any? {
        throw UnsupportedOperationException("decode(JsonObject) not supported by " + this::class.java.name)
    }

    override fun parse(json: String): Any? {
        return when (parserKind) {
            25 -> {
                val data = Json.parseToJsonElement(json).jsonObject["data"]
                decode(data as? JsonObject ?: JsonObject(emptyMap()))
            }
            else -> parse(JSONObject(json).optJSONObject("data") ?: JSONObject())
        }
    }
}
