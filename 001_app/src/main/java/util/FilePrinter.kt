package util

import android.util.Log
import app.logging.LogConfig
import app.pkg2.Logger2
import app.pkg2.ServiceHolder
import app.runtime.AppGlobals
import java.io.File

/**
 * The log printer that writes to this process's ring-buffer log file, files/log_<process>.txt
 * with ':' written as '@' (log_com.dorsazo.server@core.txt), at most LogConfig.maxFileSize
 * bytes. Entries are dropped while the printer is disabled.
 */
class FilePrinter : Logger2 {
    @Volatile
    private var enabled = false

    private val holder: ServiceHolder by lazy {
        val dir = AppGlobals.getAppContext().filesDir
        ServiceHolder(File(dir, "log_" + AppGlobals.getProcessName().replace(':', '@') + ".txt"), LogConfig.maxFileSize.toInt())
    }

    private fun write(level: Int, tag: String?, message: String?, throwable: Throwable?) {
        if (!enabled) return
        holder.log(level, tag ?: "app", message ?: "null", throwable)
    }

    override fun debug(tag: String?, message: String?) = write(Log.DEBUG, tag, message, null)

    override fun info(tag: String?, message: String?) = write(Log.INFO, tag, message, null)

    override fun verbose(tag: String?, message: String?, throwable: Throwable?) = write(Log.VERBOSE, tag, message, throwable)

    override fun warn(tag: String?, message: String?, throwable: Throwable?) = write(Log.WARN, tag, message, throwable)

    override fun error(tag: String?, message: String?, throwable: Throwable?) = write(Log.ERROR, tag, message, throwable)

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
