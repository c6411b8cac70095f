/*
 * Holds one DNS lookup result (domain, resolved addresses, expiry time and answering server) and
 * carries it through kotlinx serialization and Android Parcels. Parsed IPv4 forms are built once
 * from the address strings at construction and are not serialized. writeToParcel writes an object
 * header followed by fields 1 to 4, each with its own id and size header, and CREATOR reads that
 * same layout back. Expiry is checked against SystemClock.uptimeMillis, so a timeoutAt value only
 * means something on the clock of the current boot.
 */
package com.dorsazo.data

import dorsazo.client.SafeParcelable
import app.binding.ParcelDecoder as ParcelWriter
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import app.network2.NetworkHelper
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@androidx.annotation.Keep
class DnsInfo(
    val domain: String = "",  // 用户请求的域名
    val ips: List<String> = listOf(),  // 所有解析到的IP地址
    val timeoutAt: Long = 0,  // 这条 DNS 缓存过期时间, 实际是一个相对的 uptimeMillis
    // 服务器IP
    val server: String = "",
) : SafeParcelable() {
    @Transient
    val parsedIps = ArrayList(ips.map { NetworkHelper.parseIpv4(it) })

    fun withTimeout(newTimeout: Long): DnsInfo = Companion.withTimeout(this, newTimeout)

    fun isExpired(): Boolean {
        // The comparison is strict, so an entry is still valid at exactly timeoutAt; EMPTY, with
        // timeoutAt 0, counts as expired as soon as uptime passes zero.
        return SystemClock.uptimeMillis() > timeoutAt
    }

    override fun toString(): String {
        // Shows the time remaining, not the stored value; with timeoutAt 5000 and uptime 6000 it
        // prints -1000ms.
        val timeoutDuring = timeoutAt - SystemClock.uptimeMillis()
        return "DnsInfo(domain='$domain', ips=$ips, timeoutAt=${timeoutDuring}ms later, server=$server)"
    }

    /**
     * parsedIps is left out of equals and hashCode because it is derived entirely from ips.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DnsInfo) return false

        if (domain != other.domain) return false
        if (ips != other.ips) return false
        if (timeoutAt != other.timeoutAt) return false
        if (server != other.server) return false

        return true
    }

    override fun hashCode(): Int {
        var result = domain.hashCode()
        result = 31 * result + ips.hashCode()
        result = 31 * result + timeoutAt.hashCode()
        result = 31 * result + server.hashCode()
        return result
    }

    companion object {
        @JvmField
        val EMPTY = DnsInfo()

        @JvmStatic
        fun withTimeout(info: DnsInfo, newTimeout: Long): DnsInfo {
            // Builds a new instance and leaves info unchanged; the domain, ips and server values
            // are passed to the new object.
            return DnsInfo(info.domain, info.ips, newTimeout, info.server)
        }

        // Reads the safe-parcel layout written by writeToParcel: an object header, then fields headed by (id, size)
        @JvmField
        val CREATOR: Parcelable.Creator<DnsInfo> = object : Parcelable.Creator<DnsInfo> {
            override fun createFromParcel(source: Parcel): DnsInfo {
                // When the top 16 bits are not all ones, the size sits in the high half of the
                // header; otherwise it is in the next int. For example, header 0x00080003 gives
                // field id 3 and size 8.
                fun readSize(header: Int): Int =
                    if (header and -0x10000 != -0x10000) header ushr 16 else source.readInt()

                var domain = ""
                var ips: List<String> = listOf()
                var timeoutAt = 0L
                var server = ""
                val objectSize = readSize(source.readInt())
                // The end is taken after the header and size are read, so objectSize covers only
                // the field data.
                val end = source.dataPosition() + objectSize
                while (source.dataPosition() < end) {
                    val header = source.readInt()
                    val size = readSize(header)
                    val start = source.dataPosition()
                    when (header and 0xffff) {
                        1 -> domain = source.readString().orEmpty()
                        2 -> ips = source.createStringArrayList().orEmpty()
                        3 -> timeoutAt = source.readLong()
                        4 -> server = source.readString().orEmpty()
                    }
                    // Jumping to start + size skips unknown ids and any bytes a known field did
                    // not consume.
                    source.setDataPosition(start + size)
                }
                // Leaves the parcel positioned just past this object, ready for whatever is read
                // next.
                source.setDataPosition(end)
                return DnsInfo(domain, ips, timeoutAt, server)
            }

            override fun newArray(size: Int): Array<DnsInfo?> = arrayOfNulls(size)
        }
    }

    // region SafeParcelable
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Opens the outer object header; the finishHeader call at the end fills in its size.
        val headerStart = ParcelWriter.beginHeader(dest, 20293)
        ParcelWriter.writeString(dest, 1, domain)
        // The encoded length of the list is not known in advance, so a header is opened before
        // writeStringList and closed after it.
        val ipsStart = ParcelWriter.beginHeader(dest, 2)
        dest.writeStringList(ips)
        ParcelWriter.finishHeader(dest, ipsStart)
        // A long always takes 8 bytes, so its size is written directly with no finish step.
        ParcelWriter.writeFieldHeader(dest, 3, 8)
        dest.writeLong(timeoutAt)
        ParcelWriter.writeString(dest, 4, server)
        ParcelWriter.finishHeader(dest, headerStart)
    }
    // endregion
}
