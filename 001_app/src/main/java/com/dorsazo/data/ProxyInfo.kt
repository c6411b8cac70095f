/*
 * Holds a proxy host and port, serializable with kotlinx.serialization and writable to a Parcel as
 * a two-field record: ip as string field 1, port as a 4-byte int field 2.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import app.data.ParcelCreator
import dorsazo.client.SafeParcelable as ParcelableBase
import kotlinx.serialization.Serializable
import parcel.beginObjectHeader
import parcel.endObjectHeader
import parcel.writeFieldHeader
import parcel.writeStringField

@Serializable
class ProxyInfo(
    val ip: String = "",
    val port: Int = 0
) : ParcelableBase() {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProxyInfo> = ParcelCreator(17)
        private val EMPTY = ProxyInfo()
    }

    override fun toString(): String {
        return "ProxyInfo(ip='$ip', port=$port)"
    }

    override fun writeToParcel(dest: Parcel, flag: Int) {
        val size = dest.beginObjectHeader(20293)
        dest.writeStringField(1, ip)
        dest.writeFieldHeader(2, 4)
        dest.writeInt(port)
        dest.endObjectHeader(size)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProxyInfo) return false
        if (ip != other.ip) return false
        if (port != other.port) return false
        return true
    }

    /**
     * Combines ip and port with the usual 31 multiplier over exactly the fields equals compares,
     * so equal proxies hash alike.
     */
    override fun hashCode(): Int {
        var result = ip.hashCode()
        result = 31 * result + port
        return result
    }
}
