package com.dorsazo.server.report

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
public object OssTokenSerializer : GeneratedSerializer<OssToken> {
  override val descriptor: SerialDescriptor =
      PluginGeneratedSerialDescriptor("com.dorsazo.server.report.AliOss.OssToken",
      OssTokenSerializer, 3).apply {
    addElement("AccessKeyId", false)
    addElement("AccessKeySecret", false)
    addElement("SecurityToken", false)
  }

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
        else -> throw UnknownFieldException(index)
      }
    }
    input.endStructure(descriptor)
    return OssToken(value0, bitMask0, value1, value2)
  }

  public override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
}
