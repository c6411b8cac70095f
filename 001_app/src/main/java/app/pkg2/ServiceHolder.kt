package app.pkg2

import android.os.Process
import app.binding.ValueBinding
import app.job.MessageLoop
import app.runtime.AppGlobals
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Calendar

/**
 * A ring-buffer log file of at most maxSize bytes. The first line holds the write position; entries
 * follow the 7-byte header and wrap around to it once the file is full. Entries are written by
 * writeAction (FileLogAction kind 0) on the file executor, never on the caller's thread.
 */
class ServiceHolder(@JvmField val path: File, @JvmField val maxSize: Int) {
    @JvmField var file: RandomAccessFile? = null
    @JvmField var position: Long = 0L
    @JvmField val calendar: Calendar = Calendar.getInstance()
    @JvmField val executor: MessageLoop = AppGlobals.fileLoop

    /**
     * Writes the current position into the header line and trims the file to length.
     */
    fun setLength(length: Long) {
        position = length
        val f = file ?: return
        try {
            val header = length.toString().padEnd(6, ' ')
            f.seek(0)
            f.write(header.toByteArray(), 0, 6)
            f.writeByte('\n'.code)
            if (f.length() < length) f.setLength(length)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun log(level: Int, tag: String, message: String, throwable: Throwable?) {
        val record = LogRecord.obtain()
        record.timeMillis = System.currentTimeMillis()
        record.level = level
        record.tag = tag
        record.message = message
        record.processId = Process.myPid()
        record.threadId = Process.myTid()
        record.throwable = throwable
        executor.post(ValueBinding(writeAction, this, record))
    }

    fun write(level: Int, tag: String, message: String, throwable: Throwable?) = log(level, tag, message, throwable)

    companion object {
        @JvmField
        val separator = byteArrayOf('\n'.code.toByte())

        @JvmField
        val writeAction = FileLogAction(ServiceHolder::class.java, "write", 0)
    }
}
