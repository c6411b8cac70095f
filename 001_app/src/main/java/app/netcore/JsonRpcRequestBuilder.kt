package app.netcore

import android.os.SystemClock
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Builds one JSON-RPC call: a POST of `data={"id":..,"method":api,"client_info":..,"auth":..,
 * "params":[param]}` to the node's base URL plus [path] (e.g. "/geo/api_digital_signage/json").
 * The auth part carries the current token, so a refreshed token is used on retry.
 */
class JsonRpcRequestBuilder(
    private val netCore: NetCore,
    private val clientInfo: ClientInfo,
    private val api: String,
    private val clientInfoJson: String,
    private val param: String,
    private val mediaType: MediaType?,
    private val path: String,
) : RequestFactory {

    override fun createRequest(endpoint: Lookup.Node): Request {
        val token = netCore.fetchToken()
        val auth = "{\"auth_id\":\"${clientInfo.did}\", \"auth_token\":\"${token.authToken}\", " +
            "\"client_type\":\"${clientInfo.type}\", \"device_type\":\"${clientInfo.dType}\", " +
            "\"client_version\":\"${clientInfo.version}\"}"
        val data = "data={\"id\":${SystemClock.uptimeMillis()}, \"method\":\"$api\", " +
            "\"client_info\":$clientInfoJson, \"auth\":$auth, \"params\":[$param]}"
        return Request.Builder()
            .url(endpoint.baseUrl + path)
            .post(data.toRequestBody(mediaType))
            .build()
    }
}
