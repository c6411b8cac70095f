package app.netcore

import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import okhttp3.Request
import okhttp3.RequestBody

/**
 * The account calls of a client, posted as a form to "{base_url}/{api}". Callers number them
 * differently: kinds 0, 3, 7 are register_client, 2 and 6 restore_client (after error 414), 1 and 8
 * signin_client (a new token).
 */
class ClientRequestBuilder(
    private val clientInfo: ClientInfo,
    private val body: RequestBody,
    private val kind: Int,
) : RequestFactory {

    val api: String
        get() = when (kind) {
            0, 3, 7 -> "register_client"
            2, 6 -> "restore_client"
            1, 8 -> "signin_client"
            else -> throw IllegalArgumentException("Unknown client request kind: $kind")
        }

    override fun createRequest(endpoint: Lookup.Node): Request {
        return Request.Builder()
            .url("${endpoint.baseUrl}/$api")
            .header("X-Client-Id", clientInfo.did)
            .post(body)
            .build()
    }
}
