/*
 * Serializes BrightnessRecord by hand for kotlinx.serialization, using a descriptor built in init
 * with three optional elements: time, bright and reason. Decoding reads elements in whatever order
 * the format yields them until the format reports it is done, and fills any absent field with its
 * default. Encoding writes only the fields that differ from their defaults, unless the format asks
 * for defaults.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package monitor

import kotlinx.serialization.KSerializer
import monitor.BrightnessRecord as Record
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object BrightnessRecordSerializer : GeneratedSerializer<Record> {
    override val descriptor: SerialDescriptor
    /**
     * Order must match the descriptor indices: time is a Long at 0, bright an Int at 1 and reason
     * a String at 2.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(LongSerializer, IntSerializer, StringSerializer)

    override fun deserialize(decoder: Decoder): Record {
        val output: CompositeDecoder = decoder.beginStructure(descriptor)
                var index1: Int
        var bitMask0 = 0
        var local0: Long = 0
        var local1: String? = null
        var local2: Int = 0
        var readSome = true
        // Formats may yield indices in any order or skip some, so the loop runs until DECODE_DONE
        // rather than doing three fixed reads.
        loop@ while (readSome) {
            index1 = output.decodeElementIndex(descriptor)
            when (index1) {
                CompositeDecoder.DECODE_DONE -> readSome = false
                0 -> {
                    local0 = output.decodeLongElement(descriptor, 0)
                    bitMask0 = bitMask0 or 0x1
                }
                1 -> {
                    local2 = output.decodeIntElement(descriptor, 1)
                    bitMask0 = bitMask0 or 0x2
                }
                2 -> {
                    local1 = output.decodeStringElement(descriptor, 2)
                    bitMask0 = bitMask0 or 0x4
                }
                else -> throw UnknownFieldException(index1)
            }
        }
        output.endStructure(descriptor)
        // A record with every field missing decodes as time 0, bright 0 and an empty reason.
        return Record(
                time = local0,
                reason = local1 ?: "",
                bright = local2
        )
    }

    override fun serialize(encoder: Encoder, value: Record) {
        val output: CompositeEncoder = encoder.beginStructure(descriptor)
                    // For example, a time of 0 is left out of the output unless the format is set
                    // to encode defaults.
                    if (output.shouldEncodeElementDefault(descriptor, 0) || (value.time != 0L)) {
            output.encodeLongElement(descriptor, 0, value.time)
        }
                        if (output.shouldEncodeElementDefault(descriptor, 1) || (value.bright != 0)) {
            output.encodeIntElement(descriptor, 1, value.bright)
        }
                        if (output.shouldEncodeElementDefault(descriptor, 2) || (value.reason != "")) {
            output.encodeStringElement(descriptor, 2, value.reason)
        }
                        output.endStructure(descriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray<KSerializer<*>>()

    init {
        // Each element's index follows the addElement order, and the true flag marks it as
        // optional, so input that lacks it still decodes.
        val descriptor0 = PluginGeneratedSerialDescriptor("com.dorsazo.server.monitor.BrightnessManager.Record",this, 3)
                descriptor0.addElement("time", true)
                descriptor0.addElement("bright", true)
                descriptor0.addElement("reason", true)
                descriptor = descriptor0
    }
}
