/*
 * Wraps a RequestBody for logging. A write into a marked okio Buffer gets either the real text
 * body or a one-line binary summary, while every other sink gets the delegate's bytes unchanged.
 */
package app.netcore

import app.common.CommonUtils as Closer
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.charset.Charset

class LoggingRequestBody(private val delegate: RequestBody, private val verbose: Boolean) :
    RequestBody() {
    override fun contentType(): MediaType? {
        return delegate.contentType()
    }

    override fun contentLength(): Long {
        return delegate.contentLength()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        try {
            // only a buffer that starts with the marker bytes gets a summarized body
            if (sink is Buffer && sink.rangeEquals(0L, ThreadSafeVerifier.prefix)) {
                // In verbose mode the body is always summarized. Otherwise the delegate is written
                // twice, once into the 64-byte-per-chunk sampler and once for real, so it must
                // support repeated writes.
                if (!verbose) {
                    val bufSink = CappedBufferSink()
                    delegate.writeTo(bufSink.sink)
                    bufSink.sink.flush()
                    if (Closer.isText(bufSink.buffer)) {
                        delegate.writeTo(sink)
                        return
                    }
                }
                val type = delegate.contentType()
                val len = delegate.contentLength()
                sink.writeString(
                    "<<<bin-body, type:$type, length:$len>>>",
                    Charset.defaultCharset()
                )
            } else {
                delegate.writeTo(sink)
            }
        } catch (fi: FileNotFoundException) {
            // A missing file comes out as an InterruptedIOException with the same message.
            throw InterruptedIOException(fi.message)
        }
    }
}
