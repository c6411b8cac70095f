package app.http

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * What a [RequestHandler] answers: the status, extra headers and a body of [contentLength] bytes.
 * A response built with only a [message] (e.g. 404 "Not Found") sends that text as its body.
 */
class HttpResponse(
    @JvmField val status: Int,
    @JvmField val message: String? = null,
    @JvmField val headers: Map<String, String> = emptyMap(),
    contentLength: Long = 0L,
    body: InputStream? = null,
    contentType: String? = null,
) {
    private val messageBytes = if (body == null) message?.toByteArray(Charsets.UTF_8) else null

    @JvmField
    val body: InputStream? = body ?: messageBytes?.let { ByteArrayInputStream(it) }

    @JvmField
    val contentLength: Long = messageBytes?.size?.toLong() ?: contentLength

    @JvmField
    val contentType: String = contentType
        ?: if (messageBytes != null) "text/plain;charset=UTF-8" else "application/octet-stream"
}
