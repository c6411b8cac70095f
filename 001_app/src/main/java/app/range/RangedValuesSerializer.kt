/*
 * Converts a range record to and from a kotlinx.serialization structure. The record holds two Long
 * limits, an Int priority and an optional element list. The descriptor, childSerializers,
 * deserialize and serialize all use element indices 0 to 3 in the same order, so adding or
 * reordering a field means changing all four together. deserialize also records which fields were
 * present in a bitmask that it passes to RangedValueSet.
 */
package app.range

import app.error.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@OptIn(kotlinx.serialization.InternalSerializationApi::class)
class RangedValuesSerializer<T : RangeSource>(
    @JvmField val elementSerializer: KSerializer<T>
) : GeneratedSerializer<RangedValueSet<T>> {
    private val context = buildClassSerialDescriptor("com.dorsazo.server.base.range.RangedValues") {
        element<Long>("limitStart")
        element<Long>("limitEnd")
        element<Int>("priority")
        element("values", ListSerializer(elementSerializer).descriptor, isOptional = true)
    }

    override val descriptor: SerialDescriptor
        get() = context

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        Long.serializer(),
        Long.serializer(),
        Int.serializer(),
        ListSerializer(elementSerializer)
    )

    override fun deserialize(decoder: Decoder): RangedValueSet<T> {
        // Fields missing from the input keep 0, and values stays null. Only flags tells them apart
        // from real zeros.
        var structure = decoder.beginStructure(descriptor)
        var value: List<T>? = null
        var flags = 0
        var limitStart = 0L
        var limitEnd = 0L
        var priority = 0
        var loop = true
        while (loop) {
            // Index -1 is the decoder's done marker. Elements may arrive in any order, and each
            // one sets its own bit, so input with only limitStart and values ends with flags 1 or
            // 8 = 9.
            when (val index = structure.decodeElementIndex(descriptor)) {
                -1 -> loop = false
                0 -> {
                    limitStart = structure.decodeLongElement(descriptor, 0)
                    flags = flags or 1
                }
                1 -> {
                    limitEnd = structure.decodeLongElement(descriptor, 1)
                    flags = flags or 2
                }
                2 -> {
                    priority = structure.decodeIntElement(descriptor, 2)
                    flags = flags or 4
                }
                3 -> {
                    val serializerType = ListSerializer(elementSerializer)
                    // The list read so far is passed as the previous value, so a repeated values
                    // key reaches the list serializer together with what was already decoded.
                    value = structure.decodeSerializableElement(descriptor, 3, serializerType, value) as List<T>?
                    flags = flags or 8
                }
                else -> throw UnknownFieldException(index)
            }
        }
        structure.endStructure(descriptor)
        return RangedValueSet(flags, limitStart, limitEnd, priority, value)
    }

    override fun serialize(encoder: Encoder, value: RangedValueSet<T>) {
        val struct = encoder.beginStructure(descriptor)
        struct.encodeLongElement(descriptor, 0, value.limitStart)
        struct.encodeLongElement(descriptor, 1, value.limitEnd)
        struct.encodeIntElement(descriptor, 2, value.priority)
        // "values" is optional and only written when it differs from the empty default
        if (struct.shouldEncodeElementDefault(descriptor, 3) || value.values != emptyList<T>()) {
            @Suppress("UNCHECKED_CAST")
            struct.encodeSerializableElement(descriptor, 3, ListSerializer(elementSerializer), value.values as List<T>)
        }
        struct.endStructure(descriptor)
    }

    /**
     * Reports the element serializer as the serializer for the single type parameter T.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = arrayOf(elementSerializer)
}
