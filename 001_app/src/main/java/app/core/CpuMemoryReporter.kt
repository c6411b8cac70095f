package app.core

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import com.dorsazo.data.ClientInfo
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import app.runtime.AppGlobals
import app.binding.ParcelDecoder
import app.screen3.ScreenManager

/**
 * Reports CPU and memory metrics to Guance.
 */
class CpuMemoryReporter : ThirdpartReporter {
    /** The name the 3-report command and the enable list know this report by. */
    val name: String = "guance"

    /**
     * Samples /proc/stat twice, 360 ms apart, and reports CPU use as a share of the jiffies that
     * elapsed between the two samples. It blocks the calling thread for that time and throws
     * IOException on a non-2xx reply.
     */
    override fun reportMetrics(okhttp: OkHttpClient) {
        val stat0 = readCpuStats()
        // This sleep sets the sampling window. If total jiffies grow by 100 and idle grows by 70,
        // cpu is 30.0.
        SystemClock.sleep(360)
        val stat1 = readCpuStats()

        val memoryPercent = try {
            val am = AppGlobals.getAppContext().getSystemService(
                Context.ACTIVITY_SERVICE,
            ) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // With 4000 MB total and 1000 MB available this gives 75.0. A zero total reports 0.0
            // instead of dividing by zero.
            if (mi.totalMem > 0) (mi.totalMem - mi.availMem).toDouble() * 100 / mi.totalMem else 0.0
        } catch (e: Throwable) {
            0.0
        }

        val loadAvg = try {
            val text = java.io.File("/proc/loadavg").readText().trim()
            // The first field of /proc/loadavg is the one-minute load average. A missing or
            // unparsable value reports 0.0.
            text.split(Regex("\\s+")).firstOrNull()?.toDoubleOrNull() ?: 0.0
        } catch (e: Throwable) {
            0.0
        }

        // If either sample is null, or the total did not grow, both percentages fall back to 0.0.
        val cpuTotalDiff = if (stat0 != null && stat1 != null) stat1.total - stat0.total else 0L
        val cpuPercent = if (stat0 != null && stat1 != null && cpuTotalDiff > 0L) {
            (cpuTotalDiff - (stat1.idle - stat0.idle)).toDouble() / cpuTotalDiff * 100.0
        } else 0.0
        val cpuUserPercent = if (stat0 != null && stat1 != null && cpuTotalDiff > 0L) {
            (stat1.user - stat0.user).toDouble() / cpuTotalDiff * 100.0
        } else 0.0

        val screenMgr = ScreenManager.getInstance()
        val screenInfo = screenMgr.getCurrentScreenInfo()
        val client = app.netcore2.NetCoreManager.getInstance().clientInfoCache.await(1000L)
        // A null did from the client info leaves "device_id" out of the tags
        val deviceId = screenInfo?.did ?: if (client != null) client.did else ""
        // With no screen info the screen id is sent as 0.
        val screenId = screenInfo?.id ?: 0L

        val jsonArray = JSONArray().apply {
            val tags = JSONObject().apply {
                put("device_id", deviceId)
                put("screen_id", screenId)
            }
            val fields = JSONObject().apply {
                put("cpu", cpuPercent)
                put("cpu_user", cpuUserPercent)
                put("mem_used_percent", memoryPercent)
                put("load1", loadAvg)
                // Whole seconds since boot, including deep sleep. The integer division drops the
                // remainder.
                put("uptime", SystemClock.elapsedRealtime() / 1000)
            }
            put(JSONObject().apply {
                put("measurement", "device")
                put("tags", tags)
                put("fields", fields)
            })
        }

        val url =
            "https://openway.guance.com/v1/write/metric?token=YOUR_GUANCE_TOKEN"
        val request = Request.Builder()
            .url(url)
            .method("POST", jsonArray.toString().toRequestBody(JSON_MEDIA_TYPE))
            .addHeader("Content-Type", "application/json")
            .build()
        // use() closes the response whether or not the status check throws.
        okhttp.newCall(request).execute().use { resp ->
            if (resp.code !in 200..299) {
                throw IOException("${resp.code} ${resp.message}")
            } else if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning("ThirdpartReportManager", null, "guance report success", null)
            }
        }
    }

    companion object {
        @JvmField
        val JSON_MEDIA_TYPE = "application/json".toMediaType()

        @JvmStatic
        fun readCpuStats(): ConnectTask? {
            // Reads only the aggregate "cpu" line. It returns null for an empty file or fewer than
            // 8 tokens, and any unparsable number becomes 0. File read errors are not caught here
            // and reach the caller.
            File("/proc/stat").useLines { lines ->
                val first = lines.firstOrNull() ?: return null
                val parts = first.split(Regex("\\s+"))
                if (parts.size < 8 || parts[0] != "cpu") return null
                fun l(idx: Int) = parts[idx].toLongOrNull() ?: 0L
                return ConnectTask(
                    l(1),
                    l(2),
                    l(3),
                    l(4),
                    l(5),
                    l(6),
                    l(7),
                )
            }
        }
    }
}
