package json

import app.json2.JsonCodec
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

typealias DiscriminatorMode = ClassDiscriminatorMode

/** The Json settings the program changes: the three leading flags and the discriminator mode. */
data class JsonSettings(
    val encodeDefaults: Boolean,
    val ignoreUnknownKeys: Boolean,
    val isLenient: Boolean,
    val discriminatorMode: ClassDiscriminatorMode,
)

/** A JsonCodec whose Json is built from the default one with the given settings and module. */
@OptIn(ExperimentalSerializationApi::class)
class JsonCodecImpl(val settings: JsonSettings, module: SerializersModule) : JsonCodec(Json(Json.Default) {
    encodeDefaults = settings.encodeDefaults
    ignoreUnknownKeys = settings.ignoreUnknownKeys
    isLenient = settings.isLenient
    classDiscriminatorMode = settings.discriminatorMode
    serializersModule = module
})
