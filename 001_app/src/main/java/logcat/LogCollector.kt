package logcat

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Reads the live log (logcat) while someone listens: the reader starts with the first listener
 * and ends, killing logcat, once the last one is gone.
 */
class LogCollector {
    @JvmField
    val listeners = Listeners()

    private var process: Process? = null
    private var reader: Thread? = null

    inner class Listeners : CopyOnWriteArrayList<LogSessionCallback>() {
        override fun add(element: LogSessionCallback): Boolean {
            val added = super.add(element)
            ensureRunning()
            return added
        }

        override fun remove(element: LogSessionCallback): Boolean {
            val removed = super.remove(element)
            if (isEmpty()) stop()
            return removed
        }
    }

    @Synchronized
    private fun ensureRunning() {
        if (reader != null) return
        val p = ProcessBuilder("logcat", "-v", "threadtime", "-T", "1").redirectErrorStream(true).start()
        process = p
        val t = Thread({
            try {
                p.inputStream.bufferedReader().forEachLine { line ->
                    for (l in listeners) l.onLine(line)
                }
            } catch (e: Exception) {
                // logcat killed or gone
            } finally {
                synchronized(this) {
                    if (process === p) {
                        process = null
                        reader = null
                    }
                }
            }
        }, "logcat-collector")
        t.isDaemon = true
        reader = t
        t.start()
    }

    @Synchronized
    private fun stop() {
        process?.destroy()
        process = null
        reader = null
    }
}
