/*
 * Holds network settings as a parcelable value and turns the stored log-level text into an OkHttp
 * HttpLoggingInterceptor level. Fields go into the parcel under numbered slots between an object
 * header begin and finish, and the companion creator reads them back.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import dorsazo.client.SafeParcelable as AbstractSafeParcelable
import app.binding.ParcelDecoder as SafeParcelWriter
import okhttp3.logging.HttpLoggingInterceptor
import app.data.ParcelCreator

@Keep
data class NetCoreConfig(
    val defaultLogLevel: String,
    val defaultTrustAll: Boolean,
    val disableHttpApi : Boolean
) : AbstractSafeParcelable() {

    companion object {
        // Shared creator, selected by its index
        @JvmField
        val CREATOR: Parcelable.Creator<NetCoreConfig> = ParcelCreator<NetCoreConfig>(14)
    }

    /**
     * Matching is exact and case-sensitive, so "BODY" or an unknown text such as "verbose" falls
     * to NONE.
     */
    fun logLevel() = when(defaultLogLevel) {
        "none" -> HttpLoggingInterceptor.Level.NONE
        "basic" -> HttpLoggingInterceptor.Level.BASIC
        "headers" -> HttpLoggingInterceptor.Level.HEADERS
        "body" -> HttpLoggingInterceptor.Level.BODY
        else -> HttpLoggingInterceptor.Level.NONE
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The returned header must be passed to finishObjectHeader after every field is written.
        val header = SafeParcelWriter.beginObjectHeader(dest)
        SafeParcelWriter.writeString(dest, 1, defaultLogLevel, false)
        SafeParcelWriter.writeBoolean(dest, 2, defaultTrustAll)
        SafeParcelWriter.writeBoolean(dest, 3, disableHttpApi)
        SafeParcelWriter.finishObjectHeader(dest, header)
    }

}
