/*
 * Hand-written kotlinx serializer for ReportState with element 0 lastBind, nullable, and element 1
 * reported. Both are optional, so absent fields decode to null and false. Encoding skips a field
 * at its default unless the format asks for defaults.
 */
package app.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.descriptors.buildClassSerialDescriptor

object ReportStateSerializer : KSerializer<ReportState> {

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.dorsazo.server.app.YumStmManager.ReportState") {
        element("lastBind", Boolean.serializer().nullable.descriptor, isOptional = true)
        element("reported", Boolean.serializer().descriptor, isOptional = true)
    }

    /**
     * Serializers listed in element order, matching the descriptor indices.
     */
    fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        Boolean.serializer().nullable,
        Boolean.serializer(),
    )

    override fun deserialize(decoder: Decoder): ReportState {
        val desc = descriptor
        val input: CompositeDecoder = decoder.beginStructure(desc)
        var lastBind: Boolean? = null
        var reported = false
        var reading = true
        while (reading) {
            // Stops at DECODE_DONE (-1). Element 0 decodes as nullable, so an explicit null in the
            // input is kept.
            val index = input.decodeElementIndex(desc)
            if (index == -1) {
                reading = false
            } else if (index == 0) {
                lastBind = input.decodeNullableSerializableElement(desc, index, Boolean.serializer(), lastBind)
            } else {
                // Any index other than 0 or 1 means the descriptor and input disagree, and the
                // whole decode fails.
                if (index != 1) throw SerializationException("An unknown field for index $index")
                reported = input.decodeBooleanElement(desc, index)
            }
        }
        input.endStructure(desc)
        return ReportState(lastBind, reported)
    }

    override fun serialize(encoder: Encoder, value: ReportState) {
        val desc = descriptor
        val output: CompositeEncoder = encoder.beginStructure(desc)
        // lastBind is written only when non-null or when the format encodes defaults, and reported
        // only when true, so ReportState() may encode as an empty structure.
        var encode = output.shouldEncodeElementDefault(desc, 0) || value.lastBind != null
        if (encode) {
            output.encodeNullableSerializableElement(desc, 0, Boolean.serializer(), value.lastBind)
        }
        encode = output.shouldEncodeElementDefault(desc, 1) || value.reported
        if (encode) {
            output.encodeBooleanElement(desc, 1, value.reported)
        }
        output.endStructure(desc)
    }

    fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()

}
