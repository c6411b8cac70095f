/*
 * Holds a list of named server nodes plus delay settings, and ranks nodes that share a name by
 * per-method error counts. Reporting an error on a Node bumps one of three counters in a
 * StatusOfMethod that is created on first use for that method. sortNodeOf then gives each matching
 * node its status for one method and sorts on it. Counter updates and sorting all lock the shared
 * NODE_SORTER object, so a sort never sees counts change partway through.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.data.ParcelCreator
import app.data.StatusOfMethod
import app.netcore.NetCoreException
import dorsazo.client.SafeParcelable
import app.binding.ParcelDecoder as ParcelWriter
import java.util.Comparator
import java.util.HashMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Keep
@Serializable
data class Lookup(
    @JvmField val nodes: List<Node>,
    val delay: Delay = Delay(),
) : SafeParcelable() {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Lookup> = ParcelCreator(13)

        // Fewest API errors first, then fewest server errors, then fewest HTTP errors
        private val NODE_SORTER = Comparator<Node> { node1, node2 ->
            val sta1 = node1.sortStatus
            val sta2 = node2.sortStatus

            // Ascending order: a node with totalCount 0 comes before one with totalCount 2,
            // whatever its other counts are. Only equal counts fall through to the next
            // comparison.
            val dif1 = sta1.totalCount - sta2.totalCount
            if (dif1 != 0) {
                dif1
            } else {
                val dif2 = sta1.failureCount - sta2.failureCount
                if (dif2 != 0) {
                    dif2
                } else {
                    sta1.successCount - sta2.successCount
                }
            }
        }
    }

    @Keep
    @Serializable
    data class Node(
        @JvmField val name: String = "",
        val id: String = "",
        val ip: String = "",
        val port: Int = 0,
        @SerialName("base_url") @JvmField val baseUrl: String = "",
        @SerialName("c_domain") val cDomain: String = "",
        @SerialName("c_host") val cHost: String = "",
        @SerialName("c_port") val cPort: Int = 0,
    ) : SafeParcelable() {

        /**
         * Set by the latest sortNodeOf call to the same object kept in mStatus, so later reports
         * change it too. It is not serialized, not written to the parcel, and not part of
         * data-class equality or copy.
         */
        @Transient
        internal var sortStatus = StatusOfMethod("")

        /**
         * A copy() or a deserialized Node starts with no counters.
         */
        @Transient
        private val mStatus = HashMap<String, StatusOfMethod>()

        /**
         * Has no lock of its own; the report methods and sortNodeOf call it while holding
         * NODE_SORTER.
         */
        internal fun status(method: String): StatusOfMethod {
            var m = mStatus[method]
            if (m == null) {
                m = StatusOfMethod(method)
                mStatus[method] = m
            }
            return m
        }

        fun reportError(method: String, error: NetCoreException) =
                when (error.type) {
                    1 -> reportHttpError(method)
                    2 -> reportHttpError(method)
                    3 -> reportHttpError(method)
                    4 -> reportHttpError(method)
                    5 -> reportServerError(method)
                    6 -> reportApiError(method)
                    else -> { }
                }

        fun reportHttpError(method: String) {
            // One monitor is shared by every node, so reports on different nodes wait for each
            // other and for sorting.
            synchronized(NODE_SORTER) {
                status(method).successCount++
            }
        }

        fun reportServerError(method: String) {
            synchronized(NODE_SORTER) {
                status(method).failureCount++
            }
        }

        fun reportApiError(method: String) {
            synchronized(NODE_SORTER) {
                status(method).totalCount++
            }
        }

        /**
         * Fields are numbered 1 to 8 in constructor order. Int fields get a field header followed
         * by the raw int, while strings go through writeString.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // 20293 is the object header id
            val start = ParcelWriter.beginHeader(dest, 20293)
            ParcelWriter.writeString(dest, 1, name)
            ParcelWriter.writeString(dest, 2, id)
            ParcelWriter.writeString(dest, 3, ip)
            ParcelWriter.writeFieldHeader(dest, 4, 4)
            dest.writeInt(port)
            ParcelWriter.writeString(dest, 5, baseUrl)
            ParcelWriter.writeString(dest, 6, cDomain)
            ParcelWriter.writeString(dest, 7, cHost)
            ParcelWriter.writeFieldHeader(dest, 8, 4)
            dest.writeInt(cPort)
            ParcelWriter.finishHeader(dest, start)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Node> = ParcelCreator(12)
        }

    }

    @Keep
    @Serializable
    data class Delay(
        val redCode: Int = 0,
        val inter: Int = 0,
        val recoveryMin: Int = 0,
        val recoveryMax: Int = 0,
    ) : SafeParcelable() {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // 20293 is the object header id
            val start = ParcelWriter.beginHeader(dest, 20293)
            ParcelWriter.writeFieldHeader(dest, 1, 4)
            dest.writeInt(redCode)
            ParcelWriter.writeFieldHeader(dest, 2, 4)
            dest.writeInt(inter)
            ParcelWriter.writeFieldHeader(dest, 3, 4)
            dest.writeInt(recoveryMin)
            ParcelWriter.writeFieldHeader(dest, 4, 4)
            dest.writeInt(recoveryMax)
            ParcelWriter.finishHeader(dest, start)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Delay> = ParcelCreator(11)
        }
    }

    /**
     * Keeps list order without sorting and returns an empty list when no node has this name.
     */
    fun nodeOf(name: String): List<Node> {
        val ret = ArrayList<Node>()
        for (node in nodes) {
            if (node.name == name) {
                ret.add(node)
            }
        }
        return ret
    }

    /**
     * sortStatus is assigned before sorting because the comparator reads only that field.
     * sortedWith is stable, so nodes with equal counts keep their list order, and nodes itself is
     * left unchanged.
     */
    fun sortNodeOf(name: String, method: String): List<Node> {
        synchronized(NODE_SORTER) {
            val ret = ArrayList<Node>()
            for (n in nodes) {
                if (n.name == name) {
                    n.sortStatus = n.status(method)
                    ret.add(n)
                }
            }
            return ret.sortedWith(NODE_SORTER)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // 20293 is the object header id
        val start = ParcelWriter.beginHeader(dest, 20293)
        ParcelWriter.writeTypedList(dest, 1, nodes, 0)
        // Delay is nested as field 2, with its own object header inside this field header. The
        // inner header must be finished before the outer one.
        val delayStart = ParcelWriter.beginHeader(dest, 2)
        delay.writeToParcel(dest, flags)
        ParcelWriter.finishHeader(dest, delayStart)
        ParcelWriter.finishHeader(dest, start)
    }

}
