package app.netcore

import okio.Buffer
import okio.BufferedSink
import okio.Sink
import okio.Timeout
import okio.buffer

// keeps at most 64 bytes of each chunk written to it
internal class CappedBufferSink : Sink {
    val buffer: Buffer = Buffer()

    /** The buffered view a RequestBody writes into; flush it to pass the last chunk on. */
    val sink: BufferedSink = this.buffer()

    /**
     * For example, a 100-byte chunk keeps its first 64 bytes; the rest is dropped.
     */
    override fun write(source: Buffer, byteCount: Long) {
        val keep = minOf(byteCount, 64L)
        source.read(buffer, keep)
        source.skip(byteCount - keep)
    }

    override fun flush() {
    }

    override fun timeout(): Timeout = Timeout.NONE

    override fun close() {
    }
}
