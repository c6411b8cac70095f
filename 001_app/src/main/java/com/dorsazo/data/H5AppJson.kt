/*
 * Describes an app entry (display name, bundle id and version) read from serialized data. Every
 * field defaults to an empty string, so missing keys still decode. equals and hashCode compare all
 * three fields, and the bundle id is read from the key "boundle_id".
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName

@kotlinx.serialization.Serializable
class H5AppJson(
    val displayName: String = "",
    @SerialName("boundle_id")
    val bundleId: String = "",
    val version: String = "",
) {
    override fun toString(): String {
        return "H5AppJson(name=$displayName, pkg=$bundleId, version=$version)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is H5AppJson) return false

        if (displayName != other.displayName) return false
        if (bundleId != other.bundleId) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        var result = displayName.hashCode()
        result = 31 * result + bundleId.hashCode()
        result = 31 * result + version.hashCode()
        return result
    }
}
