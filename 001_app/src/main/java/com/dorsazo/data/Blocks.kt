/*
 * Maps a serialized "list" of blocked packages to entries whose property names differ from their
 * serial keys.
 */
package com.dorsazo.data

import app.network2.Version
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Blocks(
    @SerialName("list") val items: List<Block> = emptyList(),
) {

    companion object {
        val DEFAULT = Blocks()
    }

    @Serializable
    data class Block(
        @SerialName("pkg") val packageName: String = "",
        @SerialName("version") val versionName: String = "",
        @SerialName("method") val cert: String = "",
    ) {
        /**
         * Parsed from versionName once at construction and never serialized, so it always follows
         * versionName.
         */
        @Transient
        val maxVersion: Version = Version.parse(versionName)
    }
}
