/*
 * Carries an environment token, a list of named versions and a screen id, serializable both
 * through kotlinx and as a SafeParcelable. Each class writes its parcel as numbered fields inside
 * a header that begins before the fields and is finished afterwards. A name-to-version map, built
 * once at construction, backs lookups.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.data.ParcelCreator
import dorsazo.client.SafeParcelable
import app.binding.ParcelDecoder as ParcelWriter
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Keep
@Serializable
data class DispatchVersion(
        @JvmField val envToken: String = "", @JvmField val versions: List<Version> = emptyList(), @JvmField val screenId: Long = 0L
) : SafeParcelable()
{
    @Keep
    @Serializable
    data class Version(@JvmField val name: String = "", @JvmField val version: Long = 0L) : SafeParcelable() {
        /**
         * Writes name as field 1 and version as field 2, inside a header opened first and closed
         * last.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // 20293 is the object header marker
            val start = ParcelWriter.beginObjectHeader(dest, 20293)
            ParcelWriter.writeString(dest, 1, name)
            // Declares field 2 with an 8-byte payload, which the raw writeLong that follows must
            // supply.
            ParcelWriter.writeHeader(dest, 2, 8)
            dest.writeLong(version)
            ParcelWriter.finishObjectHeader(dest, start)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Version> = ParcelCreator(3)
        }
    }

    /**
     * Excluded from kotlinx serialization and rebuilt from versions on construction. When names
     * repeat, associateBy keeps the last entry.
     */
    @Transient
    private val mVersionMap: Map<String, Version> = versions.associateBy { it.name }
    /**
     * Returns null for any name absent from versions.
     */
    fun get(key: String) : Version? = mVersionMap[key]

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // 20293 is the object header marker
        val start = ParcelWriter.beginObjectHeader(dest, 20293)
        ParcelWriter.writeString(dest, 1, envToken)
        // Writes the Version list as field 2, so each element goes through Version.writeToParcel.
        ParcelWriter.writeTypedList(dest, 2, versions, 0)
        ParcelWriter.writeHeader(dest, 3, 8)
        dest.writeLong(screenId)
        ParcelWriter.finishObjectHeader(dest, start)
    }

    companion object {
        private val EMPTY = DispatchVersion()

        @JvmField
        val CREATOR: Parcelable.Creator<DispatchVersion> = ParcelCreator(4)
    }
}
