/*
 * Holds a location's source, timezone text, description and latitude/longitude, with empty-string
 * and 0.0 defaults. It writes them into a Parcel as five numbered fields framed by an object
 * header, and is also marked @Serializable for kotlinx.serialization.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.binding.ParcelDecoder
import dorsazo.client.SafeParcelable as ParcelableBase
import app.data.ParcelCreator
import kotlinx.serialization.Serializable

/**
 * 请求位置信息
 */
@Keep
@Serializable
data class ZoneInfo(
    /** 位置时区信息来源 */
    val source: String = "",
    /** 时区描述 */
    val timezone: String = "",
    /** 位置描述 */
    val location: String = "",
    /** 地球纬度 */
    val lat: Double = 0.0,
    /** 地球经度 */
    val lon: Double = 0.0
) : ParcelableBase() {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ZoneInfo> = ParcelCreator(29)
        /**
         * Built from all defaults, so it has blank strings and coordinates 0.0, 0.0.
         */
        val EMPTY = ZoneInfo()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        var header = ParcelDecoder.beginObjectHeader(dest, 20293)
        ParcelDecoder.writeStringField(dest, 1, this.source)
        ParcelDecoder.writeStringField(dest, 2, this.timezone)
        ParcelDecoder.writeStringField(dest, 3, this.location)
        // Each double is written as a field header with payload size 8, matching the 8 bytes that
        // writeDouble then appends.
        ParcelDecoder.writeFieldHeader(dest, 4, 8)
        dest.writeDouble(this.lat)
        ParcelDecoder.writeFieldHeader(dest, 5, 8)
        dest.writeDouble(this.lon)
        // The position returned by beginObjectHeader closes the frame around fields 1 to 5.
        ParcelDecoder.endObjectHeader(dest, header)
    }
}
