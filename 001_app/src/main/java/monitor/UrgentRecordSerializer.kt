/*
 * Serializes and deserializes UrgentRecord with kotlinx.serialization by hand. The descriptor
 * lists two elements, time at index 0 and enter at index 1. serialize always writes both.
 * deserialize reads elements in whatever order the decoder reports them. A bitmask of the fields
 * actually seen is passed into the UrgentRecord constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class, kotlinx.serialization.ExperimentalSerializationApi::class)
package monitor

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
object UrgentRecordSerializer : GeneratedSerializer<UrgentRecord> {
  override val descriptor: SerialDescriptor =
    PluginGeneratedSerialDescriptor("com.dorsazo.server.monitor.UrgentManager.UrgentRecord",
        UrgentRecordSerializer, 2).apply {
      // The false flag marks each element as not optional in the descriptor.
      addElement("time", false)
      addElement("enter", false)
    }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(Long.serializer(),
      Boolean.serializer())

  override fun deserialize(decoder: Decoder): UrgentRecord {
    with (decoder.beginStructure(descriptor)) {
      var time: Long = 0L
      var reading: Boolean = true
      // bit mask of the elements that were read
      var seen: Int = 0
      var enter: Boolean = false
      // Loops until decodeElementIndex returns -1, which means no more elements; absent fields
      // keep 0L and false.
      while (reading) {
        val index = decodeElementIndex(descriptor)
        when(index) {
          -1 -> reading = false
          0  -> {
            time = decodeLongElement(descriptor, 0)
            seen = seen or 1
          }
          1  -> {
            enter = decodeBooleanElement(descriptor, 1)
            seen = seen or 2
          }
          else -> throw UnknownFieldException(index)
        }
      }
      endStructure(descriptor)
      // The mask is passed as the second argument, between time and enter.
      return UrgentRecord(time, seen, enter)
    }
  }

  override fun serialize(encoder: Encoder, value: UrgentRecord) {
    with (encoder.beginStructure(descriptor)) {
      encodeLongElement(descriptor, 0, (value.time))
      encodeBooleanElement(descriptor, 1, (value.enter))
      endStructure(descriptor)
    }
  }

  override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
}
