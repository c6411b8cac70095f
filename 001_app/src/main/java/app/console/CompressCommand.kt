package app.console

import app.runtime.AppGlobals
import app.shell.AbortException
import app.shell.CancellableTask
import app.shell.FileUploadUtils
import app.shell.LogSender
import com.dorsazo.module.shell.ShellData
import java.io.File
import java.io.IOException

/**
 * Zips files for a console, telling it the progress every 2 s; "exit" aborts it, which stops the
 * zip and deletes the part written.
 */
class CompressCommand(@JvmField val context: LogSender) : CancellableTask("upload/${context.tag}") {
    private val listener = CompressProgressListener(this)

    @Throws(IOException::class)
    fun compressFiles(files: List<File>): ShellData {
        val dir = File(AppGlobals.appContext.cacheDir, "shell")
        dir.mkdirs()
        val out = File(dir, "upload_${System.currentTimeMillis()}.zip")
        FileUploadUtils.zipFiles(out, listener, *files.toTypedArray())
        val by = abortReason
        if (by != null) throw AbortException(by)
        if (!out.exists()) throw IOException("zip failed")
        return ShellData(out)
    }

    override fun onAbort(source: String) {
        listener.cancelled = true
    }
}
