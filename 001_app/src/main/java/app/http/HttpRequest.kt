package app.http

/** One request read by the device's HTTP server; [path] is the URL without its query. */
class HttpRequest(
    @JvmField val method: String,
    @JvmField val url: String,
    @JvmField val ip: String,
    @JvmField val headers: HashMap<String, String>,
    @JvmField val content: String,
) {
    val path: String
        get() = url.substringBefore('?')

    override fun toString(): String = "HttpRequest($method $url from $ip)"
}
