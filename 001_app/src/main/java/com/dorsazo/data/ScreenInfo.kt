/*
 * ScreenInfo holds one screen's settings, shop and binding state, plus a list of sub-screens. It
 * can be encoded with kotlinx.serialization or written into an Android Parcel. writeToParcel
 * writes each field under a numbered header, between beginObjectHeader and finishObjectHeader, and
 * writes nested SubScreenInfo entries the same way through writeTypedList. versionLong and
 * subScreenIds are computed once at construction and marked Transient, so serialization skips
 * them.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import dorsazo.client.SafeParcelable as BaseParcelable
import app.data.ParcelCreator
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import app.binding.ParcelDecoder as ParcelWriter

@Serializable
data class ScreenInfo(
    @JvmField val envToken: String = "",
    @JvmField val version: String = "",
    @JvmField val id: Long = 0,
    @JvmField val key: String = "",
    @JvmField val name: String = "",
    @JvmField val label: String = "",
    @JvmField val did: String = "",
    @JvmField val uid: Long = 0,
    @JvmField val orientation: Int = 0,
    @JvmField val supportRotate: Boolean = false,
    @JvmField val shopId: Long = 0,
    @JvmField val shopName: String = "",
    @JvmField val bind: Boolean = false,
    @JvmField val bindUid: Long = 0,
    @JvmField val joinGroup: Boolean = false,
    @JvmField val startPlay: Boolean = false,
    @JvmField val subScreenInfos: List<SubScreenInfo> = listOf(),
    @JvmField val dualScreen: Int = 1,
    @JvmField val displayNum: Int = 1,
) : BaseParcelable() {

    @Serializable
    data class SubScreenInfo(
        @JvmField val id: Long = 0,
        @JvmField val port: String = "",
        @JvmField val displayNum: Int = 0,
        @JvmField val orientation: Int = 0,
    ) : BaseParcelable() {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The value returned here must be passed to finishObjectHeader after the last field,
            // so the fields written in between are grouped as this object.
            val start = ParcelWriter.beginObjectHeader(dest, 20293)
            // The size given to writeHeader must match the raw write that follows: 8 before
            // writeLong, 4 before writeInt.
            ParcelWriter.writeHeader(dest, 1, 8)
            dest.writeLong(id)
            ParcelWriter.writeString(dest, 2, port)
            ParcelWriter.writeHeader(dest, 3, 4)
            dest.writeInt(displayNum)
            ParcelWriter.writeHeader(dest, 4, 4)
            dest.writeInt(orientation)
            ParcelWriter.finishObjectHeader(dest, start)
        }

        companion object {
            @Suppress("UNCHECKED_CAST")
            @JvmField
            val CREATOR: Parcelable.Creator<SubScreenInfo> = ParcelCreator<SubScreenInfo>(19)
        }
    }

    // Numeric form of version, 0 when it is not a number
    @Transient
    @JvmField
    val versionLong = version.toLongOrNull() ?: 0L

    /**
     * Ids keep the list's order, so subScreenInfos of ids 5 and 9 gives [5, 9]. An empty list
     * gives an empty array.
     */
    @Transient
    @JvmField
    val subScreenIds = subScreenInfos.map { it.id }.toLongArray()

    /**
     * Field numbers run from 1 to 19 in constructor order. Strings carry their own header through
     * writeString, so only the primitive fields need an explicit writeHeader call.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = ParcelWriter.beginObjectHeader(dest, 20293)
        ParcelWriter.writeString(dest, 1, envToken)
        ParcelWriter.writeString(dest, 2, version)
        ParcelWriter.writeHeader(dest, 3, 8)
        dest.writeLong(id)
        ParcelWriter.writeString(dest, 4, key)
        ParcelWriter.writeString(dest, 5, name)
        ParcelWriter.writeString(dest, 6, label)
        ParcelWriter.writeString(dest, 7, did)
        ParcelWriter.writeHeader(dest, 8, 8)
        dest.writeLong(uid)
        ParcelWriter.writeHeader(dest, 9, 4)
        dest.writeInt(orientation)
        ParcelWriter.writeHeader(dest, 10, 4)
        // Booleans go out as an int, 1 or 0, under a 4-byte header, as do bind, joinGroup and
        // startPlay.
        dest.writeInt(if (supportRotate) 1 else 0)
        ParcelWriter.writeHeader(dest, 11, 8)
        dest.writeLong(shopId)
        ParcelWriter.writeString(dest, 12, shopName)
        ParcelWriter.writeHeader(dest, 13, 4)
        dest.writeInt(if (bind) 1 else 0)
        ParcelWriter.writeHeader(dest, 14, 8)
        dest.writeLong(bindUid)
        ParcelWriter.writeHeader(dest, 15, 4)
        dest.writeInt(if (joinGroup) 1 else 0)
        ParcelWriter.writeHeader(dest, 16, 4)
        dest.writeInt(if (startPlay) 1 else 0)
        // Field 17 carries the nested SubScreenInfo list, with flags passed through unchanged.
        ParcelWriter.writeTypedList(dest, 17, subScreenInfos, flags)
        ParcelWriter.writeHeader(dest, 18, 4)
        dest.writeInt(dualScreen)
        ParcelWriter.writeHeader(dest, 19, 4)
        dest.writeInt(displayNum)
        ParcelWriter.finishObjectHeader(dest, start)
    }

    companion object {
        const val ORIENTATION_LANDSCAPE = 1
        const val ORIENTATION_PORTRAIT = 2
        const val ORIENTATION_REVERSE_LANDSCAPE = 3
        const val ORIENTATION_REVERSE_PORTRAIT = 4

        /**
         * Every field keeps its default, so dualScreen and displayNum are 1 here, not 0.
         */
        @JvmField
        val EMPTY = ScreenInfo()

        @JvmStatic
        fun orientationName(orientation: Int) = orientationToString(orientation)

        @JvmStatic
        fun orientationToString(orientation: Int) =
            when (orientation) {
                ORIENTATION_LANDSCAPE -> "landscape"
                ORIENTATION_PORTRAIT -> "portrait"
                ORIENTATION_REVERSE_LANDSCAPE -> "reverse-landscape"
                ORIENTATION_REVERSE_PORTRAIT -> "reverse-portrait"
                else -> "unknow-$orientation"
            }

        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<ScreenInfo> = ParcelCreator<ScreenInfo>(20)
    }
}
