package app.console

import android.os.ConditionVariable
import android.os.Debug
import app.runtime.AppGlobals
import app.shell.CancellableTask
import com.dorsazo.module.shell.ShellData
import java.io.File
import java.io.IOException

/**
 * A debug action of the shell, that "exit" can abort. kind 1 is a method trace of this process
 * (sampling profiler); the trace file is what traceMethods gives back.
 */
class DebugCmd(info: String, @JvmField val kind: Int) : CancellableTask(info) {
    private val stopped = ConditionVariable()

    /**
     * Samples every intervalUs microseconds (0: the system default) for timeoutMs, or until
     * aborted, and returns the trace file.
     */
    @Throws(IOException::class)
    fun traceMethods(intervalUs: Int, timeoutMs: Long): ShellData {
        val dir = File(AppGlobals.appContext.cacheDir, "shell")
        dir.mkdirs()
        val file = File(dir, "trace_${System.currentTimeMillis()}.trace")
        Debug.startMethodTracingSampling(file.absolutePath, 8 * 1024 * 1024, intervalUs)
        try {
            stopped.block(timeoutMs)
        } finally {
            Debug.stopMethodTracing()
        }
        val by = abortReason
        if (by != null) {
            file.delete()
            throw app.shell.AbortException(by)
        }
        if (!file.exists()) throw IOException("No trace file")
        return ShellData(file)
    }

    override fun onAbort(source: String) {
        stopped.open()
    }
}
