package app.netcore

import android.util.Log

/** The last lines netcore logged, kept in memory for diagnostics (oldest dropped first). */
class LogCache(private val capacity: Int) {
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun log(level: Int, tag: String, message: String, throwable: Throwable?) {
        val levelName = when (level) {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            else -> "E"
        }
        val text = if (throwable == null) message else "$message\n${Log.getStackTraceString(throwable)}"
        lines.addLast("${System.currentTimeMillis()} $levelName/$tag: $text")
        while (lines.size > capacity) lines.removeFirst()
    }

    @Synchronized
    fun snapshot(): List<String> = ArrayList(lines)

    companion object {
        @JvmField
        val shared = LogCache(500)
    }
}
