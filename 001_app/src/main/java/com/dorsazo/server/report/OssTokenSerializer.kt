/*
 * Serializer for OssToken that maps its three string properties to the serial names AccessKeyId,
 * AccessKeySecret and SecurityToken at indices 0, 1 and 2. serialize writes the three elements in
 * index order inside one structure. deserialize accepts them in whatever order the decoder
 * reports, records each one in a bit mask, and builds the token only when all three were seen. The
 * descriptor, childSerializers and both methods must keep the same index order.
 */
package com.dorsazo.server.report

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor

@OptIn(InternalSerializationApi::class)
internal object OssTokenSerializer : GeneratedSerializer<OssToken> {
  /**
   * These element names are the keys a format such as JSON reads and writes, so renaming one
   * changes the encoded form; the class serial name is fixed here too.
   */
  override val descriptor: SerialDescriptor =
      buildClassSerialDescriptor("com.dorsazo.server.report.AliOss.OssToken") {
    element("AccessKeyId", String.serializer().descriptor)
    element("AccessKeySecret", String.serializer().descriptor)
    element("SecurityToken", String.serializer().descriptor)
  }

  /**
   * One serializer per descriptor element, in index order 0, 1, 2.
   */
  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(),
      String.serializer(), String.serializer())

  public override fun serialize(encoder: Encoder, `value`: OssToken) {
    val descriptor: SerialDescriptor = this.descriptor
    val output: CompositeEncoder = encoder.beginStructure(descriptor)
    output.encodeStringElement(descriptor, 0, `value`.accessKeyId)
    output.encodeStringElement(descriptor, 1, `value`.accessKeySecret)
    output.encodeStringElement(descriptor, 2, `value`.securityToken)
    output.endStructure(descriptor)
  }

  public override fun deserialize(decoder: Decoder): OssToken {
    val descriptor: SerialDescriptor = this.descriptor
    val input: CompositeDecoder = decoder.beginStructure(descriptor)
    // Bit 1 marks index 0, bit 2 marks index 1 and bit 4 marks index 2; for example, input holding
    // only AccessKeyId and SecurityToken leaves the mask at 5.
    var bitMask0: Int = 0
    var value0: String? = null
    var value1: String? = null
    var value2: String? = null
    var end: Boolean = false
    while (!end) {
      when (val index: Int = input.decodeElementIndex(descriptor)) {
        CompositeDecoder.DECODE_DONE -> {
          end = true
        }
        0 -> {
          // A repeated element overwrites the earlier value and leaves the mask unchanged.
          value0 = input.decodeStringElement(descriptor, 0)
          bitMask0 = bitMask0 or 1
        }
        1 -> {
          value1 = input.decodeStringElement(descriptor, 1)
          bitMask0 = bitMask0 or 2
        }
        2 -> {
          value2 = input.decodeStringElement(descriptor, 2)
          bitMask0 = bitMask0 or 4
        }
        else -> throw SerializationException("An unknown field for index $index")
      }
    }
    // The structure is closed before the completeness check, so a missing field is reported after
    // the decoder has finished the object.
    input.endStructure(descriptor)
    // Only a mask of 7 (all three bits) passes, which guarantees the non-null assertions below
    // never see null; a mask of 5 throws with the mask in the message.
    if (bitMask0 and 7 != 7) {
      throw SerializationException("OssToken misses fields, got mask $bitMask0")
    }
    return OssToken(value0!!, value1!!, value2!!)
  }

  public override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
}
