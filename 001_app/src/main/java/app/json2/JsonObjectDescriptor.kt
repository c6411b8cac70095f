package app.json2

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * Keeps the map layout of string keys to elements but reports the JsonObject serial name.
 */
object JsonObjectDescriptor : SerialDescriptor by MapSerializer(String.serializer(), JsonElementSerializer).descriptor {
    override val serialName: String = "kotlinx.serialization.json.JsonObject"
}
