/*
 * Serializes Range as a structure of three elements, start, end and mode, under the
 * kotlinx.serialization generated-serializer contract. The descriptor, childSerializers and the
 * element indices used to encode and decode must list the fields in the same order (0 start, 1
 * end, 2 mode), or formats would map values to the wrong field. Decoding accepts the fields in
 * whatever order the format yields them and records which ones were present.
 */
package app.range

import app.error.UnknownFieldException
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@OptIn(kotlinx.serialization.InternalSerializationApi::class)
object RangeSerializer : GeneratedSerializer<Range> {
    override val descriptor: SerialDescriptor

    init {
        descriptor = buildClassSerialDescriptor("com.dorsazo.server.base.range.Range") {
            element<Long>("start")
            element<Long>("end")
            element<Int>("mode")
        }
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(Long.serializer(), Long.serializer(), Int.serializer())
    }

    override fun deserialize(decoder: Decoder): Range {
        val descriptor = this.descriptor
        val composite = decoder.beginStructure(descriptor)

        var decoding = 1
        // Bit mask of fields read: 0x1 start, 0x2 end, 0x4 mode. A field that never appears keeps
        // its zero default, and the mask goes to Range as its first argument.
        var seen = 0
        var start = 0L
        var end = 0L
        var mode = 0
        while (decoding != 0) {
            // -1 is the decoder's signal that no elements remain, and any index beyond the three
            // declared ones throws.
            when (val index = composite.decodeElementIndex(descriptor)) {
                -1 -> decoding = 0

                0 -> {
                    start = composite.decodeLongElement(descriptor, 0)
                    seen = seen or 0x1
                }

                1 -> {
                    end = composite.decodeLongElement(descriptor, 1)
                    seen = seen or 0x2
                }

                2 -> {
                    mode = composite.decodeIntElement(descriptor, 2)
                    seen = seen or 0x4
                }

                else -> throw UnknownFieldException(index)
            }
        }
        composite.endStructure(descriptor)
        return Range(seen, mode, start, end)
    }

    override fun serialize(encoder: Encoder, value: Range) {
        val descriptor = this.descriptor

        val composite = encoder.beginStructure(descriptor)
        // Writes every field in index order, zeros included, so the mask built on decode has all
        // three bits when reading this output back.
        composite.encodeLongElement(descriptor, 0, value.start)
        composite.encodeLongElement(descriptor, 1, value.end)
        composite.encodeIntElement(descriptor, 2, value.mode)
        composite.endStructure(descriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return emptyArray()
    }
}
