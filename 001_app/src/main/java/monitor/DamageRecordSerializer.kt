/*
 * Serializes DamageRecord as a class structure with elements time, pkg and logName at indices 0, 1
 * and 2. The descriptor, childSerializers, deserialize and serialize all rely on that same index
 * order, so adding or reordering a field means changing every one of them together. When encoding,
 * an element equal to its default is left out unless the format asks for defaults. When decoding,
 * an absent element is filled with that same default, so such a record reads back equal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class, kotlinx.serialization.ExperimentalSerializationApi::class)
package monitor

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
object DamageRecordSerializer : GeneratedSerializer<DamageRecord> {
    override val descriptor: SerialDescriptor
    
    init {
        // Formats that record the type name use this fixed string, not the Kotlin class's
        // qualified name.
        val pluginClassName = "com.dorsazo.server.monitor.PackageDamageMonitor.DamageRecord"
        descriptor = buildClassSerialDescriptor(pluginClassName) {
            // All three elements are optional, so a decoder accepts input where any of them is
            // missing.
            element("time", Long.serializer().descriptor, isOptional = true)
            element("pkg", String.serializer().descriptor, isOptional = true)
            element("logName", String.serializer().descriptor, isOptional = true)
        }
    }
    
    override fun childSerializers(): Array<KSerializer<*>> {
        // Slots follow descriptor indices 0 to 2, and all three are filled before the cast, so no
        // null is returned.
        val kSerializersArr = arrayOfNulls<KSerializer<*>>(3)
        kSerializersArr[0] = Long.serializer()
        kSerializersArr[1] = String.serializer()
        kSerializersArr[2] = String.serializer()
        @Suppress("UNCHECKED_CAST")
        return kSerializersArr as Array<KSerializer<*>>
    }
    
    override fun deserialize(decoder: Decoder): DamageRecord {
        val descriptor = this.descriptor
        val compositeDecoder = decoder.beginStructure(descriptor)
        var isComplete = false
        var time = 0L
        var bitMask = 0
        var pkg: String? = null
        var logName: String? = null
        
        while (!isComplete) {
            // decodeElementIndex returns -1 (DECODE_DONE) once no elements remain, and any index
            // beyond 2 is rejected with UnknownFieldException.
            val elementIndex = compositeDecoder.decodeElementIndex(descriptor)
            if (elementIndex != -1) {
                when (elementIndex) {
                    0 -> {
                        time = compositeDecoder.decodeLongElement(descriptor, 0)
                        bitMask = bitMask or 1
                    }
                    1 -> {
                        pkg = compositeDecoder.decodeStringElement(descriptor, 1)
                        bitMask = bitMask or 2
                    }
                    2 -> {
                        logName = compositeDecoder.decodeStringElement(descriptor, 2)
                        bitMask = bitMask or 4
                    }
                    else -> throw UnknownFieldException(elementIndex)
                }
            } else {
                isComplete = true
            }
        }
        
        compositeDecoder.endStructure(descriptor)
        
        // Missing elements keep their initial values, which match DamageRecord's defaults: time 0
        // and empty strings for pkg and logName.
        return DamageRecord(
            time = time,
            pkg = pkg ?: "",
            logName = logName ?: ""
        )
    }
    
    override fun serialize(encoder: Encoder, value: DamageRecord) {
        val descriptor = this.descriptor
        val compositeEncoder = encoder.beginStructure(descriptor)
        
        // Encode time if defaults are encoded or it differs from the default value
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 0) || value.time != 0L) {
            compositeEncoder.encodeLongElement(descriptor, 0, value.time)
        }
        
        // Encode pkg if defaults are encoded or it differs from the default value
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 1) || value.pkg != "") {
            compositeEncoder.encodeStringElement(descriptor, 1, value.pkg)
        }
        
        // Encode logName if defaults are encoded or it differs from the default value
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 2) || value.logName != "") {
            compositeEncoder.encodeStringElement(descriptor, 2, value.logName)
        }
        
        compositeEncoder.endStructure(descriptor)
    }
    
    /**
     * DamageRecord has no type parameters, so there are none to supply.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
}
