/*
 * Serializes SessionPersist by hand for kotlinx.serialization: a boot token string and a list of
 * SessionRecord, described by a two-element descriptor built in init. Decoding accepts the
 * elements in any order until DECODE_DONE and defaults whichever are absent. Encoding omits each
 * field that equals its default, unless the format requests defaults.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package monitor

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object SessionPersistSerializer : GeneratedSerializer<SessionPersist> {
    override val descriptor: SerialDescriptor
    override fun childSerializers(): Array<KSerializer<*>> {
        // Order matches the descriptor indices: bootToken at 0 and sessions at 1, with the list
        // handled through SessionRecord's own serializer.
        return arrayOf<KSerializer<*>>(StringSerializer, ListSerializer(SessionRecord.serializer()))
    }

    override fun deserialize(decoder: Decoder): SessionPersist {
        val output: CompositeDecoder = decoder.beginStructure(descriptor)
                var index1: Int
        var bitMask0 = 0
        var readSome = true
        var local0: String? = null
        var local1: List<SessionRecord>? = null
        loop@ while (readSome) {
            index1 = output.decodeElementIndex(descriptor)
            // Any index other than 0 or 1 throws UnknownFieldException.
            when (index1) {
                CompositeDecoder.DECODE_DONE -> readSome = false
                0 -> {
                    local0 = output.decodeStringElement(descriptor, 0)
                    bitMask0 = bitMask0 or 0x1
                }
                1 -> {
                    // The value read so far is passed in as the previous value, and the result is
                    // cast back to the nullable list type.
                    local1 = output.decodeSerializableElement(descriptor, 1, ListSerializer(SessionRecord.serializer()), local1) as List<SessionRecord>?
                    bitMask0 = bitMask0 or 0x2
                }
                else -> throw UnknownFieldException(index1)
            }
        }
        output.endStructure(descriptor)
        // Absent fields decode as an empty token and an empty session list.
        return SessionPersist(
                bootToken = local0 ?: "",
                sessions = local1 ?: listOf()
        )
    }

    override fun serialize(encoder: Encoder, value: SessionPersist) {
        val output: CompositeEncoder = encoder.beginStructure(descriptor)
                val self = value
                if (output.shouldEncodeElementDefault(descriptor, 0) || (self.bootToken != "")) {
            output.encodeStringElement(descriptor, 0, self.bootToken)
        }
                        // The list is compared by content, so an empty sessions list is omitted
                        // unless defaults are encoded.
                        if (output.shouldEncodeElementDefault(descriptor, 1) || (self.sessions != listOf<SessionRecord>())) {
                output.encodeSerializableElement(descriptor, 1, ListSerializer(SessionRecord.serializer()) as KSerializer<List<SessionRecord>>, self.sessions)
        }
                        output.endStructure(descriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray<KSerializer<*>>()

    init {
        // Both elements are added as optional, so input with only one of them, or neither, still
        // decodes.
        val descriptor0 = PluginGeneratedSerialDescriptor("com.dorsazo.server.monitor.SystemManager.SessionPersist",this, 2)
                descriptor0.addElement("bootToken", true)
                descriptor0.addElement("sessions", true)
                descriptor = descriptor0
    }
}
