package app.http

/**
 * A request that ends in an error. A JSON error goes out as 200 with
 * {"method", "rst":"error", "code", "msg"}; otherwise [code] is the HTTP status and [method] its
 * reason phrase.
 */
class HttpErrorResponse(
    @JvmField val code: Int,
    @JvmField val method: String,
    override val message: String,
    @JvmField val isJson: Boolean = true,
) : Exception(message)
