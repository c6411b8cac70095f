/*
 * Reads a file from a byte offset: the constructor opens a FileInputStream, skips to the offset
 * and logs how long that took, and bulk reads then advance a position checked against the file
 * length taken at construction. Single-byte read() always throws, so callers must use the array
 * form.
 */
package app.http

import app.util4.Helpers
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.math.min

class RangeFileInputStream(file: File, offset: Long = 0) : InputStream() {
    private val fileStream: FileInputStream
    private val fileLength = file.length()

    private var position = offset

    init {
        val stream = FileInputStream(file)
        val start = System.currentTimeMillis()
        stream.skip(offset)
        val end = System.currentTimeMillis()
        if (Helpers.isLogEnabled()) {
            Helpers.w("http-server", null, "skip[$offset] use " + (end - start) + " ms", null)
        }
        fileStream = stream
    }

    final override fun read(): Int {
        // never call this
        throw RuntimeException("Do not call this!")
    }


    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val maxReadLength = min(len.toLong(), fileLength - position + 1).toInt()
        // Once no bytes remain it reports end of stream without touching the file.
        if (maxReadLength <= 0) {
            return -1
        }

        val rst = fileStream.read(b, off, maxReadLength)
        if (rst > 0) {
            position += rst
        }
        return rst
    }

    override fun close() {
        fileStream.close()
    }
}
