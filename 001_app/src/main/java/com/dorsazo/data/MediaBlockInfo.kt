/*
 * Serializable record pairing a boot token and block count with a history of BlockRecord entries,
 * where every field defaults to empty or zero.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaBlockInfo(
    val bootToken: String = "",
    val blockCount: Int = 0,
    val blockHistory: List<BlockRecord> = emptyList()
) {
    @Serializable
    data class BlockRecord(
        val time: Long = 0,
        val pkg: String = "",
        val stage: String = "",
        val stack: String = "",
        val context: Map<String, String> = emptyMap()
    )

    companion object {
        /**
         * Shared instance built from all defaults.
         */
        val EMPTY = MediaBlockInfo()
    }
}
