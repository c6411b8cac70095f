package app.core

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object VerifyRecordSerializer : GeneratedSerializer<VerifyRecord> {
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "com.dorsazo.server.app.PkgVerifier.VerfiyRecord", this, 5
    ).apply {
        // Every element is optional, so a missing field decodes to its default instead of failing.
        addElement("time", true)
        addElement("pkg", true)
        addElement("allow", true)
        addElement("flags", true)
        addElement("info", true)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(Long.serializer(), String.serializer(), Boolean.serializer(), Int.serializer(), String.serializer())

    override fun deserialize(decoder: Decoder): VerifyRecord {
        val input = decoder.beginStructure(descriptor)
        // Bit i is set when element i was read, for example 0x05 for only time and allow, so
        // VerifyRecord can tell absent fields from decoded ones.
        var progress = 0
        var phase = true
        var time = 0L
        var pkg: String? = null
        var allow = false
        var flags = 0
        var info: String? = null
        while (phase) {
            val index: Int = input.decodeElementIndex(descriptor)
            when (index) {
                -1 -> phase = false
           0 -> {
               time = input.decodeLongElement(descriptor, index)
                progress = progress or 0x01
            }
            1 -> {
                pkg = input.decodeStringElement(descriptor, index)
                progress = progress or 0x02
            }
            2 -> {
                allow = input.decodeBooleanElement(descriptor, index)
                progress = progress or 0x04
            }
            3 -> {
                flags = input.decodeIntElement(descriptor, index)
                progress = progress or 0x08
            }
            4 -> {
                info = input.decodeStringElement(descriptor, index)
                progress = progress or 0x10
            }
            else -> throw UnknownFieldException(index)
        }
        }
        input.endStructure(descriptor)
        return VerifyRecord(progress, time, pkg, allow, flags, info)
    }

    override fun serialize(encoder: Encoder, value: VerifyRecord) {
        val output = encoder.beginStructure(descriptor)
        // Each field is written only when it differs from its default (0, "", false, 0, ""),
        // unless the format asks for defaults to be encoded.
        if (output.shouldEncodeElementDefault(descriptor, 0) || value.timeMillis != 0L) {
            output.encodeLongElement(descriptor, 0, value.timeMillis)
        }
        if (output.shouldEncodeElementDefault(descriptor, 1) || value.pkg != "") {
            output.encodeStringElement(descriptor, 1, value.pkg)
        }
        if (output.shouldEncodeElementDefault(descriptor, 2) || value.allow) {
            output.encodeBooleanElement(descriptor, 2, value.allow)
        }
        if (output.shouldEncodeElementDefault(descriptor, 3) || value.flags != 0) {
            output.encodeIntElement(descriptor, 3, value.flags)
        }
        if (output.shouldEncodeElementDefault(descriptor, 4) || value.info != "") {
            output.encodeStringElement(descriptor, 4, value.info)
        }
        output.endStructure(descriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = arrayOf()
}
