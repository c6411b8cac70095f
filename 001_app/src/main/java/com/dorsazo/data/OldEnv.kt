/*
 * Describes an environment by English and Chinese names plus a list of base URLs, read by
 * kotlinx.serialization from snake_case keys, with equality and hashing over all three fields.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class OldEnv(
    @SerialName("name_en") val nameEn:String,
    @SerialName("name_cn") val nameCn:String,
    @SerialName("base_url") val baseUrl:List<String>
) {
    override fun hashCode(): Int {
        var result = nameEn.hashCode()
        result = 31 * result + nameCn.hashCode()
        result = 31 * result + baseUrl.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OldEnv) return false

        if (nameEn != other.nameEn) return false
        if (nameCn != other.nameCn) return false
        // Lists compare in order, so the same URLs in a different order make two objects unequal.
        if (baseUrl != other.baseUrl) return false
        return true
    }

    override fun toString(): String {
        return "OldEnv(name_en=$nameEn, name_cn=$nameCn, base_url=$baseUrl)"
    }
}
