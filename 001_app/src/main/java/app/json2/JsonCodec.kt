package app.json2

import json.JsonSettings
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.modules.SerializersModule

/**
 * A kotlinx Json instance with the call forms the callers use: decode and parse take the text
 * first, encode takes the serializer first.
 */
open class JsonCodec(@JvmField val json: Json) {
    companion object {
        /** Replies carry more fields than the classes read: unknown keys are skipped. */
        @JvmField
        val DEFAULT = JsonCodec(Json { ignoreUnknownKeys = true })

        @JvmField
        val Default = DEFAULT

        @JvmField
        val INSTANCE = DEFAULT

        @JvmStatic
        fun of(json: Json): JsonCodec = if (json === Json.Default) DEFAULT else JsonCodec(json)
    }

    /** The settings of the wrapped Json. */
    @OptIn(ExperimentalSerializationApi::class)
    val config: JsonSettings
        get() {
            val c = json.configuration
            return JsonSettings(c.encodeDefaults, c.ignoreUnknownKeys, c.isLenient, c.classDiscriminatorMode)
        }

    val module: SerializersModule
        get() = json.serializersModule

    fun <T> decode(text: String, deserializer: DeserializationStrategy<T>): T =
        json.decodeFromString(deserializer, text)

    fun <T> parse(text: String, deserializer: DeserializationStrategy<T>): T = decode(text, deserializer)

    fun <T> decodeFromString(text: String, deserializer: DeserializationStrategy<T>): T = decode(text, deserializer)

    fun <T> decodeFromString(deserializer: DeserializationStrategy<T>, text: String): T = decode(text, deserializer)

    fun <T> decodeFromJsonElement(deserializer: DeserializationStrategy<T>, element: JsonElement): T =
        json.decodeFromJsonElement(deserializer, element)

    fun <T> encode(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)

    fun <T> encodeToString(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)

    fun parseToJsonElement(text: String): JsonElement = json.parseToJsonElement(text)
}
