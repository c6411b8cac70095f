package app.recovery

import com.dorsazo.recovery.RecoveryRecord
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Serializer for RecoveryRecord with four elements in the fixed order time, reason, method, size.
 * Indices 0 to 3 in deserialize follow this order.
 */
object RecoveryRecordSerializer : GeneratedSerializer<RecoveryRecord> {
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("com.dorsazo.recovery.RecoveryRecord", this, 4).apply {
        // true marks each element optional, so input may leave any of them out.
        addElement("time", true)
        addElement("reason", true)
        addElement("method", true)
        addElement("size", true)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(LongSerializer, StringSerializer, StringSerializer, LongSerializer)
    }

    override fun deserialize(decoder: Decoder): RecoveryRecord {
        // Bit n is set when element n was read. For example, only time and size present gives
        // 0b1001 = 9. The mask goes to the RecoveryRecord constructor along with the values.
        var seenMask0 = 0
        val localDesc = descriptor
        val localInput = decoder.beginStructure(localDesc)
        var local0 = 0L
        var local1: String? = null
        var local2: String? = null
        var local3 = 0L
        var readMore = true
        while (readMore) {
            val index = localInput.decodeElementIndex(localDesc)
            when (index) {
                -1 -> readMore = false
                0 -> {
                    local0 = localInput.decodeLongElement(localDesc, 0)
                    seenMask0 = seenMask0 or 0b1
                }
                1 -> {
                    local1 = localInput.decodeStringElement(localDesc, 1)
                    seenMask0 = seenMask0 or 0b10
                }
                2 -> {
                    local2 = localInput.decodeStringElement(localDesc, 2)
                    seenMask0 = seenMask0 or 0b100
                }
                3 -> {
                    local3 = localInput.decodeLongElement(localDesc, 3)
                    seenMask0 = seenMask0 or 0b1000
                }

                else -> throw UnknownFieldException(index)
            }
        }
        localInput.endStructure(localDesc)
        return RecoveryRecord(
            seenMask0, local0, local1, local2, local3, null
        )
    }

    override fun serialize(encoder: Encoder, value: RecoveryRecord) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // Writing the fields is left to RecoveryRecord's own write function.
        RecoveryRecord.`write$Self$recovery_client_release`(value, output, desc)
        output.endStructure(desc)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return emptyArray()
    }
}
