package app.trace

import android.os.SystemClock
import app.binding.ParcelDecoder

/** Records how long after process start each startup step finished, and logs it. */
class StartupTracer {
    companion object {
        @JvmStatic
        val instance: StartupTracer by lazy { StartupTracer() }
    }

    private val start = SystemClock.uptimeMillis()
    private val marks = LinkedHashMap<String, Long>()

    @Synchronized
    fun mark(step: String) {
        val at = SystemClock.uptimeMillis() - start
        marks[step] = at
        ParcelDecoder.info("startup", "$step: ${at}ms")
    }

    fun netcoreLookupFinish() = mark("netcore-lookup-finish")

    @Synchronized
    override fun toString(): String = marks.entries.joinToString(", ") { "${it.key}=${it.value}ms" }
}
