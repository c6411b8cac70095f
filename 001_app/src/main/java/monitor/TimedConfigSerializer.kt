/*
 * Converts BrightnessManager.TimedConfig, with its start, end and brightness, to and from any
 * kotlinx.serialization format. The suppressions and opt-ins let this file use the library's
 * internal GeneratedSerializer and PluginGeneratedSerialDescriptor. The descriptor fixes element
 * indices 0, 1 and 2, which childSerializers, deserialize and serialize must all follow. Decoding
 * starts every field at zero, so an absent field keeps that value. Encoding skips a field equal to
 * zero unless the format asks for defaults.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class, kotlinx.serialization.ExperimentalSerializationApi::class)
package monitor

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object TimedConfigSerializer : GeneratedSerializer<BrightnessManager.TimedConfig> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.dorsazo.server.monitor.BrightnessManager.TimedConfig", TimedConfigSerializer, 3).apply {
            // The true flag marks each element optional, so input may omit it.
            addElement("start", true)
            addElement("end", true)
            addElement("brightness", true)
        }

    override fun typeParametersSerializers(): Array<KSerializer<*>> =
        emptyArray()

    /**
     * Order follows the descriptor indices: two Longs, then an Int.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(Long.serializer(), Long.serializer(), Int.serializer())

    override fun deserialize(decoder: Decoder): BrightnessManager.TimedConfig {
        val descriptor2 = this.descriptor
        val beginStructure = decoder.beginStructure(descriptor2)
        var start = 0L
        var end = 0L
        var brightness = 0
        var done = 1
        // Loops until decodeElementIndex returns -1, the end-of-structure marker. Elements may
        // arrive in any order.
        while (done != 0) {
            val index = beginStructure.decodeElementIndex(descriptor2)
            when (index) {
                -1 -> done = 0
                0 -> { start = beginStructure.decodeLongElement(descriptor2, 0) }
                1 -> { end = beginStructure.decodeLongElement(descriptor2, 1) }
                2 -> { brightness = beginStructure.decodeIntElement(descriptor2, 2) }
                else -> throw UnknownFieldException(index)
            }
        }
        beginStructure.endStructure(descriptor2)
        return BrightnessManager.TimedConfig(start = start, end = end, brightness = brightness)
    }

    override fun serialize(encoder: Encoder, value: BrightnessManager.TimedConfig) {
        val descriptor2 = this.descriptor
        val beginStructure = encoder.beginStructure(descriptor2)
        // Example: a start of 0 is left out of the output when defaults aren't requested, and it
        // reads back as 0.
        if (beginStructure.shouldEncodeElementDefault(descriptor2, 0) || value.start != 0L)
            beginStructure.encodeLongElement(descriptor2, 0, value.start)
        if (beginStructure.shouldEncodeElementDefault(descriptor2, 1) || value.end != 0L)
            beginStructure.encodeLongElement(descriptor2, 1, value.end)
        if (beginStructure.shouldEncodeElementDefault(descriptor2, 2) || value.brightness != 0)
            beginStructure.encodeIntElement(descriptor2, 2, value.brightness)
        beginStructure.endStructure(descriptor2)
    }
}
