package cmds

import app.shell.CancellableTask
import java.util.concurrent.TimeUnit

/**
 * Runs argv as a process of this app and returns its merged output; the task, when given, can kill
 * it through abort. A run longer than timeoutMs is killed.
 */
internal fun runProcess(argv: List<String>, timeoutMs: Long = 30_000L, task: ProcessTask? = null): String {
    val process = ProcessBuilder(argv).redirectErrorStream(true).start()
    task?.process = process
    if (task?.abortReason != null) process.destroy()
    val watchdog = Thread {
        try {
            process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            if (process.isAlive) process.destroy()
        }
    }
    watchdog.isDaemon = true
    watchdog.start()
    return process.inputStream.bufferedReader().use { it.readText() }
}

/** A long action around one process; abort kills the process. */
internal class ProcessTask(info: String) : CancellableTask(info) {
    @Volatile
    var process: Process? = null

    override fun onAbort(source: String) {
        process?.destroy()
    }
}

/** The last max lines of text. */
internal fun tailLines(text: String, max: Int): String {
    val lines = text.lines()
    return if (lines.size <= max) text else lines.takeLast(max).joinToString("\n")
}

/** Where commands put the files they send back; ClearupCmd empties it. */
internal fun shellTmpDir(): java.io.File {
    val dir = java.io.File(app.runtime.AppGlobals.appContext.cacheDir, "shell")
    dir.mkdirs()
    return dir
}

/** Size of file, or of everything under it. */
internal fun sizeOf(file: java.io.File): Long =
    if (file.isDirectory) (file.listFiles() ?: arrayOf()).sumOf { sizeOf(it) } else file.length()
