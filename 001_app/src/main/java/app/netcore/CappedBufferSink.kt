package app.netcore

import okio.Buffer
import okio.BufferedSink
import okio.ByteString
import okio.Source
import okio.Timeout
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset

// keeps at most 64 bytes of each chunk written to it
internal class CappedBufferSink : BufferedSink {
    override val buffer: Buffer

    init {
        buffer = Buffer()
        NullOutputStream()
    }

    override fun buffer(): Buffer {
        return buffer
    }

    /**
     * Whole ByteStrings, UTF-8 strings, charset strings, ByteBuffers and decimal longs are stored
     * uncapped. The ranged, byte, short, int, long and hex variants are silently dropped.
     */
    override fun write(byteString: ByteString): BufferedSink {
        buffer.write(byteString)
        return this
    }

    override fun write(byteString: ByteString, offset: Int, byteCount: Int): BufferedSink {
        return this
    }

    /**
     * For example, 100 bytes keep the first 64.
     */
    override fun write(src: ByteArray): BufferedSink {
        buffer.write(src, 0, minOf(src.size, 64))
        return this
    }

    /**
     * For example, offset 10 with count 20 keeps all 20 bytes; with count 90 it keeps 64.
     */
    override fun write(src: ByteArray, offset: Int, byteCount: Int): BufferedSink {
        buffer.write(src, offset, minOf(byteCount, 64))
        return this
    }

    @Throws(IOException::class)
    override fun writeUtf8(string: String): BufferedSink {
        buffer.writeUtf8(string)
        return this
    }

    override fun writeUtf8(string: String, beginIndex: Int, endIndex: Int): BufferedSink {
        return this
    }

    override fun writeUtf8CodePoint(codePoint: Int): BufferedSink {
        return this
    }

    @Throws(IOException::class)
    override fun writeString(string: String, charset: Charset): BufferedSink {
        buffer.writeString(string, charset)
        return this
    }

    override fun writeString(
        string: String,
        beginIndex: Int,
        endIndex: Int,
        charset: Charset
    ): BufferedSink {
        return this
    }

    @Throws(IOException::class)
    override fun write(src: ByteBuffer): Int {
        return buffer.write(src)
    }

    @Throws(IOException::class)
    override fun write(source: Buffer, count: Long) {
        // Only min(count, 64) bytes leave source; the rest stays in source.
        buffer.write(source, minOf(count, 64L))
    }

    override fun writeByte(b: Int): BufferedSink {
        return this
    }

    override fun writeShort(s: Int): BufferedSink {
        return this
    }

    override fun writeShortLe(s: Int): BufferedSink {
        return this
    }

    override fun writeInt(i: Int): BufferedSink {
        return this
    }

    override fun writeIntLe(i: Int): BufferedSink {
        return this
    }

    override fun writeLong(v: Long): BufferedSink {
        return this
    }

    override fun writeLongLe(v: Long): BufferedSink {
        return this
    }

    override fun writeDecimalLong(v: Long): BufferedSink {
        buffer.writeDecimalLong(v)
        return this
    }

    override fun writeHexadecimalUnsignedLong(v: Long): BufferedSink {
        return this
    }

    override fun emitCompleteSegments(): BufferedSink {
        return this
    }

    override fun emit(): BufferedSink {
        return this
    }

    @Throws(IOException::class)
    override fun writeAll(source: Source): Long {
        // This is a single read of up to 64 bytes, so it may return fewer. An exhausted source
        // gives 0 instead of -1.
        val count = source.read(buffer, 64L)
        return if (count == -1L) 0L else count
    }

    @Throws(IOException::class)
    override fun write(source: Source, byteCount: Long): BufferedSink {
        // Buffer.write reads exactly this many bytes and throws EOFException if the source ends
        // first.
        buffer.write(source, minOf(byteCount, 64L))
        return this
    }

    @Throws(IOException::class)
    override fun outputStream(): OutputStream {
        return buffer.outputStream()
    }

    /**
     * flush and close do nothing, and isOpen always returns true, so the sink stays usable after
     * close.
     */
    @Throws(IOException::class)
    override fun flush() {
    }

    override fun isOpen(): Boolean {
        return true
    }

    @Throws(IOException::class)
    override fun close() {
    }

    override fun timeout(): Timeout {
        return Timeout.NONE
    }
}
