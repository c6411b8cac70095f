package com.dorsazo.data

import app.network2.Version
import app.util4.ByteUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Blocks(
    val list: List<Block> = emptyList(),
) {

    companion object {
        val DEFAULT = Blocks()
    }

    @Serializable
    data class Block(
        val pkg: String = "",
        val version: String = "",
        val method: String = "",
    ) {
        /**
         * Not serialized; computed from version whenever a Block is built, including when decoded.
         */
        @Transient
        val kind: Version = ByteUtils.internByteString(version)
    }
}
