/*
 * Measures one request's network traffic and timing. The constructor takes a tag from a shared
 * pool, sets it as the current thread's traffic stats tag and snapshots network stats, so it must
 * run on the thread doing the I/O. reportRequest stamps the end of the request phase and reports
 * only on error. reportResponse stamps the response and always reports the tag's bytes sent and
 * received plus both durations. reportResponse, and reportRequest on error, return the tag to the
 * pool.
 */
package app.netcore

import android.net.NetworkStats
import android.net.TrafficStats
import android.os.SystemClock
import app.net2.NetDeviceHelper
import app.network2.NetworkHelper
import java.util.LinkedList

class TrafficTracker(val tag: String?, private val netcoreImpl: NetCoreApi) {
    private val threadTag: Int
    private val startMillis: Long
    private val baseStats: NetworkStats?

    private var finishMillis: Long
    private var responseMillis: Long

    private var resultLabel: String

    init {
        val raw: Int
        val tagLock = Companion.tagLock
        synchronized(tagLock) {
            // Freed tags are reused first. New tags count up from -0x1000000, so the first two are
            // -16777216 and -16777215.
            raw = if (freeTags.isEmpty()) {
                Companion.nextTag++
            } else {
                /*pop*/
                freeTags.pollFirst()!!
            }
        }
        threadTag = raw

        startMillis = SystemClock.uptimeMillis()
        baseStats = NetworkHelper.getDataLayerSnapshot()

        resultLabel = ""

        finishMillis = -1
        responseMillis = -1

        TrafficStats.setThreadStatsTag(threadTag)
    }

    fun reportRequest(err: NetCoreException?) {
        finishMillis = SystemClock.uptimeMillis()

        if (err != null) {
            resultLabel = "error-${err.describe()}"

            val updStats = NetworkHelper.getDataLayerSnapshot()
            // Traffic is the difference from the construction snapshot, summed for this tracker's
            // tag only.
            val deltaStats = baseStats?.let { updStats?.subtract(it) }

            val id = threadTag
            val traffic = NetworkHelper.sumTrafficByTag(deltaStats, id)
            synchronized(tagLock) {
                freeTags.add(id)
            }

            val bytesTx: Int = traffic.second.toInt()
            val bytesRx: Int = traffic.first.toInt()

            val durationHttp = (finishMillis - startMillis).toInt()
            netcoreImpl.reportEvent(tag, bytesTx, bytesRx, durationHttp, 0, resultLabel)
        }
    }

    fun reportResponse(err: NetCoreException?) {
        responseMillis = SystemClock.uptimeMillis()

        resultLabel = if (err != null) "error-${err.describe()}" else "ok"

        val updStats = NetworkHelper.getDataLayerSnapshot()
        val deltaStats = baseStats?.let { updStats?.subtract(it) }

        val id = threadTag
        val traffic = NetworkHelper.sumTrafficByTag(deltaStats, id)
        synchronized(tagLock) {
            freeTags.add(id)
        }

        val bytesTx: Int = traffic.second.toInt()
        val bytesRx: Int = traffic.first.toInt()

        // With start 1000, finish 1300 and response 1450, durationHttp is 300 and durationSite is
        // 150. Both are truncated to Int.
        val durationHttp = (finishMillis - startMillis).toInt()
        val durationSite = (responseMillis - finishMillis).toInt()

        netcoreImpl.reportEvent(tag, bytesTx, bytesRx, durationHttp, durationSite, resultLabel)
    }

    companion object {
        private var nextTag = -0x1000000
        private val tagLock = NetDeviceHelper(15)
        private val freeTags = LinkedList<Int?>()
    }
}
