/*
 * Holds one serializable record whose three fields are read from snake_case JSON keys, and
 * defaults each field when its key is absent. Equality and hashing are written by hand so that two
 * nodes with the same array contents count as the same value.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RedCodeNode(
    @SerialName("red_code") val redCode: Int = 0,
    @SerialName("inter_tm") val interTm: Int = 0,
    @SerialName("inter_range") val interRange: IntArray = intArrayOf()
) {
    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other or a different runtime class is never equal.
        if (javaClass != other?.javaClass) return false
        other as RedCodeNode
        if (redCode != other.redCode) return false
        if (interTm != other.interTm) return false
        if (!interRange.contentEquals(other.interRange)) return false
        return true
    }

    /**
     * Combines the fields with multiplier 31 and the array's content hash, so nodes that are equal
     * also hash alike; for example, redCode 1 and interTm 2 give 33 before the array term is
     * added.
     */
    override fun hashCode(): Int {
        var result = redCode
        result = 31 * result + interTm
        result = 31 * result + interRange.contentHashCode()
        return result
    }
}
