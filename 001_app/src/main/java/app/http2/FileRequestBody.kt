package app.http2

import com.dorsazo.module.shell.ShellData
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * An upload body read from a ShellData's file descriptor; its length is the data's size. Each
 * write starts from the beginning of the file, so a retried call sends the whole file again.
 * kind 1 is the only form built (the shell's file uploads).
 */
class FileRequestBody(
    private val type: MediaType?,
    private val data: ShellData,
    @JvmField val kind: Int,
) : RequestBody() {
    override fun contentType(): MediaType? = type

    override fun contentLength(): Long = data.size

    override fun writeTo(sink: BufferedSink) {
        // A stream on a borrowed descriptor does not close it; the ShellData owner does.
        val input = FileInputStream(data.pfd.fileDescriptor)
        input.channel.position(0L)
        sink.writeAll(input.source())
    }
}
