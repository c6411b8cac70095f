package app.media

import okhttp3.Request

/**
 * Adds a Referer header to media downloads (NetworkLoader), for storages that refuse requests
 * without one: the origin of the requested url, unless the request already names a Referer.
 */
object RefererInjector {
    @JvmStatic
    fun addReferer(builder: Request.Builder) {
        val request = builder.build()
        if (request.header("Referer") != null) return
        val url = request.url
        builder.header("Referer", url.scheme + "://" + url.host + "/")
    }
}
