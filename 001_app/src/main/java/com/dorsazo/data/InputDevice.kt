/*
 * Describes an input device for serialization; every field has a default, so missing keys decode
 * to zero or empty, while the Transient fields are derived at construction and never stored.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
public data class InputDevice(
    public val vendorId: Int = 0,
    public val productId: Int = 0,
    public val startKeyCode: Int = 0,
    public val endKeycode: Int = 0,
    public val deviceType: String = "",
    public val ignoreKeycodes: List<Int> = emptyList(),
) {
    // Vendor id in the high 32 bits, product id in the low 32 bits.
    @Transient public val vendorProductKey: Long = vendorId.toLong().shl(32) or productId.toLong()
    /**
     * Primitive copy of ignoreKeycodes, built once per instance.
     */
    @Transient public val ignoreKeycodeArray: IntArray = IntArray(this.ignoreKeycodes.size).apply{ ignoreKeycodes.forEachIndexed { idx, key -> this[idx] = key  }}
    @Transient internal var builder: StringBuilder? = null
}
