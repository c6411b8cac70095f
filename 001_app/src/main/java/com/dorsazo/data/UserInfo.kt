package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import app.binding.ParcelDecoder
import dorsazo.client.SafeParcelable
import app.data.ParcelCreator
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    @JvmField
    @SerialName("user_id")
    val userId : Long,
    @JvmField
    @SerialName("api_key")
    val apiKey : String
) : SafeParcelable() {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // 20293 is the object header marker; the returned value closes the object
        val header = ParcelDecoder.beginObjectHeader(dest, 20293)
        // header of field 1, followed by its 8-byte long
        ParcelDecoder.writeUInt32Field(dest, 1, 8)
        // Must come right after the field 1 header; its declared size of 8 covers exactly this
        // long.
        dest.writeLong(this.userId)
        ParcelDecoder.writeStringField(dest, 2, this.apiKey)
        // All fields must be written before closing with the header returned above.
        ParcelDecoder.end(dest, header)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserInfo> = ParcelCreator(26)
    }
}
