package app.netcore

import okio.ByteString

/**
 * The marker LoggingRequestBody looks for at the start of a Buffer sink: empty, so any Buffer
 * (the logging interceptor's copy of the body) gets the summarized form, while the network's
 * sink gets the real bytes.
 */
object ThreadSafeVerifier {
    @JvmField
    val prefix: ByteString = ByteString.EMPTY
}
