/*
 * Carries auth and chat tokens with a timeout, serializable by name and written to a Parcel as a
 * header-framed object with numbered fields 1 to 3.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import app.binding.ParcelDecoder
import dorsazo.client.SafeParcelable
import app.data.ParcelCreator
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Token(
    @JvmField
    @SerialName("auth_token")
    val authToken : String,
    @JvmField
    @SerialName("chat_token")
    val chatToken : String,
    @JvmField
    @SerialName("auth_timeout")
    val timout : Long,
) : SafeParcelable()
{
    /**
     * Treats timout as epoch seconds and prints the remaining milliseconds: timout 1000 at 999000
     * ms now gives 1000ms later, which turns negative once expired.
     */
    override fun toString(): String =
        "Token(authToken='$authToken', chatToken='$chatToken', timout=${timout * 1000 - System.currentTimeMillis()}ms later)"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // 20293 is the object header marker; the returned value closes the object
        val header = ParcelDecoder.beginObjectHeader(dest, 20293)
        ParcelDecoder.writeStringField(dest, 1, this.authToken)
        ParcelDecoder.writeStringField(dest, 2, this.chatToken)
        // header of field 3, followed by its 8-byte long
        ParcelDecoder.writeUInt32Field(dest, 3, 8)
        dest.writeLong(this.timout)
        ParcelDecoder.end(dest, header)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Token> = ParcelCreator(24)
    }
}
