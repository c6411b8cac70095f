package app.netcore

import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import okhttp3.MultipartBody
import okhttp3.Request

/**
 * Builds a multipart/form-data POST (file uploads) to the node's base URL plus [path]: the
 * client_info and auth fields first, then the caller's [parts] (MultipartBody.Part items).
 */
class MultipartRequestBuilder(
    private val netCore: NetCore,
    private val clientInfo: ClientInfo,
    private val parts: List<Any>,
    private val path: String,
) : RequestFactory {

    override fun createRequest(endpoint: Lookup.Node): Request {
        val token = netCore.fetchToken()
        val auth = "{\"auth_id\":\"${clientInfo.did}\", \"auth_token\":\"${token.authToken}\", " +
            "\"client_type\":\"${clientInfo.type}\", \"device_type\":\"${clientInfo.dType}\", " +
            "\"client_version\":\"${clientInfo.version}\"}"
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("client_info", clientInfo.jsonForApi)
            .addFormDataPart("auth", auth)
        for (part in parts) {
            body.addPart(part as MultipartBody.Part)
        }
        return Request.Builder()
            .url(endpoint.baseUrl + path)
            .post(body.build())
            .build()
    }
}
