/*
 * Describes JSON objects as a map of String keys to JsonElement values, reusing that map
 * descriptor under the JsonObject serial name.
 */
package app.json2

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonElement

@OptIn(SealedSerializationApi::class, ExperimentalSerializationApi::class)
object JsonObjectDescriptor : SerialDescriptor by MapSerializer(String.serializer(), JsonElement.serializer()).descriptor {
    /**
     * This is the only override; every other descriptor property comes from the delegated map
     * descriptor.
     */
    override val serialName: String = "kotlinx.serialization.json.JsonObject"
}
