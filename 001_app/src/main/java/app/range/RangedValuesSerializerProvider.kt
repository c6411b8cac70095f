/*
 * Creates a new RangedValuesSerializer for the given element serializer on every call.
 */
package app.range

import kotlinx.serialization.KSerializer

class RangedValuesSerializerProvider {
    fun <T : RangeSource> serializer(elementSerializer: KSerializer<T>): KSerializer<RangedValueSet<T>> {
        return RangedValuesSerializer(elementSerializer)
    }
}
