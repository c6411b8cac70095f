package app.netcore2

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.binding.ParcelDecoder as DebugLog
import java.io.ByteArrayInputStream
import java.io.InputStream

// Loads only the ipip.net start page; every other request gets a "[blocked]" stub.
class BlockingWebViewClient(val webView: WebView): WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (DebugLog.isEnabled()) {
            DebugLog.log(TAG, null, "onPageFinished -> $url", null)
        }
        // This runs after every finished page, including blocked ones; if no "yourInfo" element
        // exists, indexing [0] fails in the script and gotInfo is not called.
        webView.loadUrl("javascript:Android.gotInfo(document.getElementsByClassName('yourInfo')[0].textContent)")
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        if (url != "https://www.ipip.net/") {
            if (DebugLog.isEnabled()) {
                DebugLog.log(TAG, null, "shouldInterceptRequest[block]: $url", null)
            }
            return blockedResponse()
        } else {
            Log.w(TAG, "shouldInterceptRequest: $url")
            // Returning null lets the WebView fetch the page normally.
            return null
        }
    }

    /**
     * This older String-based overload applies the same allow rule as the request-based one above.
     */
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        if (url != "https://www.ipip.net/") {
            if (DebugLog.isEnabled()) {
                DebugLog.log(TAG, null, "shouldInterceptRequest[block]: $url", null)
            }
            return blockedResponse()
        } else {
            Log.w(TAG, "shouldInterceptRequest: $url")
            return null
        }
    }

    companion object {
        private const val TAG = "TimezoneService"

        @JvmStatic
        fun blockedResponse(): WebResourceResponse {
            val headers = HashMap<String, String>()
            headers["Access-Control-Allow-Origin"] = "*"
            val body = "[blocked]".toByteArray(Charsets.UTF_8)
            val inputStream: InputStream = ByteArrayInputStream(body)
            // The body is always the UTF-8 bytes of "[blocked]", served as plain text.
            return WebResourceResponse(
                "text/plain",
                "utf-8",
                inputStream
            )
        }
    }
}
