package app.console

import okhttp3.OkHttpClient

/**
 * What the console's downloads share: one http client, made on first use under the buffer pool's
 * lock, and the pool of copy buffers.
 */
class DownloadTask {
    companion object {
        /** Reusable 16 KB copy buffers; also the lock for sharedClient. */
        @JvmField
        val bufferPool = ArrayDeque<ByteArray>()

        @JvmField
        var sharedClient: OkHttpClient? = null
    }
}
