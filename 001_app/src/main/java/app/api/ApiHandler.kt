package app.api

import app.callback.ResultCallback
import app.netcore.ErrorHandler
import app.netcore.JsonParser
import app.netcore.NetCoreException
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * The reply handlers of the account calls (register_client, restore_client, signin_client), by
 * kind. As a [JsonParser] it reads the envelope's "data": kinds 3 and 5 give a [UserInfo], kind 4 a
 * [Token], kind 8 the data as text. As an [ErrorHandler] (kind 7 and any other) it moves on to the next node for network,
 * I/O and HTTP failures but not for an API error (such as 414) or a local one. As a
 * [ResultCallback] it ignores the result.
 */
open class ApiHandler(val kind: Int) : JsonParser, ErrorHandler, ResultCallback {

    override fun parse(json: String?): Any? {
        val data = JSONObject(json ?: throw NetCoreException(6, 0, "Response is empty", null))
            .opt("data")?.toString() ?: throw NetCoreException(6, 0, "No data in response", null)
        return when (kind) {
            3, 5 -> replyJson.decodeFromString(UserInfo.serializer(), data)
            4 -> replyJson.decodeFromString(Token.serializer(), data)
            8 -> data
            else -> throw IllegalStateException("ApiHandler($kind) parses nothing")
        }
    }

    override fun handleError(exception: NetCoreException): Boolean = exception.type in 2..5

    override fun onResult(value: Any?, throwable: Throwable?) {
    }

    companion object {
        @JvmField
        val replyJson = Json { ignoreUnknownKeys = true; isLenient = true }
    }
}
