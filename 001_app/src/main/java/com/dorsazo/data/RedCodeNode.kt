package com.dorsazo.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent fields decode as zero or an empty array.
 */
@Serializable
internal data class RedCodeNode(
    val red_code: Int = 0,
    val inter_tm: Int = 0,
    val inter_range: IntArray = intArrayOf()
) {
    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as RedCodeNode
        if (red_code != other.red_code) return false
        if (inter_tm != other.inter_tm) return false
        if (!inter_range.contentEquals(other.inter_range)) return false
        return true
    }

    /**
     * Content hash keeps hashCode consistent with equals for sets and map keys.
     */
    override fun hashCode(): Int {
        var result = red_code
        result = 31 * result + inter_tm
        result = 31 * result + inter_range.contentHashCode()
        return result
    }
}
