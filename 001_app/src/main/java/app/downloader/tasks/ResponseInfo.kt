/*
 * Immutable result handed to the listener: validator, MIME type, charset, bytes already on disk,
 * total length, md5 and flattened headers. withMd5 copies it with only the md5 replaced.
 */
package app.downloader.tasks

internal data class ResponseInfo (
    val request: RequestInfo,
    val etag: String,
    val mime: String,
    val encoding: String,
    val offset: Long,
    val total: Long,
    val md5: String,
    val headers: String
) {
    companion object {
        @JvmStatic
        fun withMd5(m: ResponseInfo, md5: String): ResponseInfo {
            return ResponseInfo(
                m.request,
                m.etag,
                m.mime,
                m.encoding,
                m.offset,
                m.total,
                md5,
                m.headers
            )
        }
    }
}
