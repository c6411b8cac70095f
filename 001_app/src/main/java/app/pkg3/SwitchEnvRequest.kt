/*
 * Moves the device to the environment named mEnv and returns that environment's baseline ROM
 * update. execute finds the environment by its English name and fetches its lookup. It then
 * registers the client, or restores it when registration fails with type 6 code 414, signs in for
 * a token and finally calls get_env_baseline_up. Every call goes through requestApiLowLevel, which
 * tries the lookup's ordered nodes for a region and API, reports each handled failure to the node
 * and moves on, while the error handler decides whether a failure aborts at once.
 */
package app.pkg3

import android.os.Build
import app.handler.ResponseHandler
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import app.json.JsonUtils
import app.json2.JsonCodec
import app.net2.NetDeviceHelper
import app.netcore.ClientRequestBuilder
import app.netcore.EngineBase
import app.netcore.ErrorHandler
import app.netcore.JsonParser
import app.netcore.NetCore
import app.netcore.NetCoreException
import app.netcore.NetCoreImpl2
import app.netcore.RequestFactory
import app.netcore2.ResponseParser
import app.pkg2.Broadcaster
import com.dorsazo.data.AppUpdateInfos
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.Rst
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import java.io.IOException
import java.util.TimeZone

internal class SwitchEnvRequest(private val mEnv: String) : EngineBase("switch-env") {

    @Throws(NetCoreException::class)
    override fun execute(engine: NetCore): Any {
        val httpClient = engine.getHttpClient(30000)
        val envInfo = engine.getEnvInfo(30000)
        // An unknown name fails here with type 6, before the lookup is fetched.
        val myEnv = envInfo.envList.find { it.nameEn == mEnv }
            ?: throw NetCoreException(6, 0, "Can't find env[$mEnv]", null)
        val lookup = NetCoreImpl2(engine).fetchLookup(30000, myEnv.baseUrls)
            ?: throw NetCoreException(6, 0, "Can't get lookup of env[$mEnv]", null)
        val clientInfo = engine.getClientInfo(30000)

        val userInfo = try {
            registerClient(httpClient, clientInfo, lookup)
        } catch (e: NetCoreException) {
            // Only a registration rejected with type 6 code 414 falls back to restore_client,
            // which sends just the device id and MAC; any other failure propagates.
            if (e.type != 6 || e.code != 414) throw e

            val requestBody = RequestBody.create("application/x-www-form-urlencoded".toMediaType(), "client_id=${clientInfo.did}&mac_addr=${clientInfo.mac}")
            val requestBuilder = ClientRequestBuilder(clientInfo, requestBody, 6)
            requestApiLowLevel(httpClient, lookup, "US", "restore_client", requestBuilder,
                ResponseHandler(13), NetCore.defaultErrorHandler) as UserInfo
        }

        // Sign-in is refused with NetCoreException(2) when Broadcaster reports no connection.
        if (!Broadcaster.getInstance().isConnected()) throw NetCoreException(2)
        val loginRequestBuilder = run {
            val formData = "client_id=${clientInfo.did}&client_key=${userInfo.apiKey}&client_timezone=" +
                TimeZone.getDefault().id + "&force_act=0&client_info=${clientInfo.jsonForApi}"
            ClientRequestBuilder(clientInfo,
                RequestBody.create("application/x-www-form-urlencoded".toMediaType(), formData), 8)
        }
        val token = requestApiLowLevel(httpClient, lookup, "US", "signin_client", loginRequestBuilder,
            ResponseHandler(15), NetCore.defaultErrorHandler) as Token
        val upgradeRequestBuilder = run {
            val model = "{\"mod\":\"${Build.MODEL}\"}"
            // The baseline request carries the sign-in token along with the client JSON and the
            // model.
            BaselineRequestBuilder(clientInfo, token, clientInfo.jsonForApi, model,
                "application/x-www-form-urlencoded".toMediaType())
        }
        return requestApiLowLevel(httpClient, lookup, "GC", "get_env_baseline_up", upgradeRequestBuilder,
            ResponseParser(3), NetCore.defaultErrorHandler) as AppUpdateInfos.RomUpdateInfo
    }

    companion object {

        @JvmStatic
        fun requestApiLowLevel(httpClient: OkHttpClient, lookup: Lookup, region: String, apiName: String,
                               requestFactory: RequestFactory, responseReader: JsonParser,
                               errorHandler: ErrorHandler): Any {
            // Nodes are tried in the order sortNodeOf returns; an empty list fails with type 1
            // code 7.
            val nodes = lookup.sortNodeOf(region, apiName)
            if (nodes.isEmpty()) throw NetCoreException(1, 7, "No node for $region", null)
            var lastException: NetCoreException? = null
            for (node in nodes) {
                // Every branch inside returns, throws or breaks, so each node is tried once, and
                // break moves on to the next node.
                while (true) {
                    val request: Request = try {
                        // A NetCoreException from the factory propagates unchanged; any other
                        // throwable becomes code 8. Neither case tries other nodes.
                        requestFactory.createRequest(node)
                    } catch (e: NetCoreException) {
                        throw e
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        throw NetCoreException(1, 8, NetCoreException.codeName(8), t)
                    }
                    val response: Response
                    try {
                        response = httpClient.newCall(request).execute()
                    } catch (e: IOException) {
                        // A transport failure is wrapped. If the handler accepts it, the node is
                        // marked with an HTTP error and the next node is tried.
                        lastException = NetDeviceHelper.wrapNetworkException(e)
                        if (!errorHandler.handleError(lastException)) throw lastException
                        node.reportHttpError(apiName)
                        break
                    } catch (t: Throwable) {
                        throw NetCoreException(1, 8, NetCoreException.codeName(8), t)
                    }
                    val code = response.code
                    val body = response.body?.string()
                    if (code != 200) {
                        // A non-200 status becomes type 5, carrying the status code and the body
                        // text, and is reported to the node as a server error.
                        lastException = NetCoreException(5, code, body ?: "", null)
                        if (!errorHandler.handleError(lastException)) throw lastException
                        node.reportServerError(apiName)
                        break
                    }
                    if (body == null) {
                        val e = NetCoreException(6, 0, "Response is empty", null)
                        lastException = e
                        if (!errorHandler.handleError(e)) throw e
                        node.reportApiError(apiName)
                        break
                    }
                    val response1: Rst
                    try {
                        // The body is first read as the common Rst envelope, so an error reply is
                        // caught before responseReader parses the same body.
                        response1 = JsonUtils.create(JsonCodec.DEFAULT).parse(body, Rst.serializer())
                    } catch (e: Throwable) {
                        val e1 = NetCoreException(6, 0, e.message ?: "", e)
                        lastException = e1
                        if (!errorHandler.handleError(e1)) throw e1
                        node.reportApiError(apiName)
                        break
                    }
                    if (response1.rst == "error") {
                        // API errors carry the server's own errorCode and errorMsg.
                        val e = NetCoreException(6, response1.errorCode, response1.errorMsg, null)
                        lastException = e
                        if (!errorHandler.handleError(e)) throw e
                        node.reportApiError(apiName)
                        break
                    }
                    try {
                        return responseReader.parse(body)
                    } catch (e: Throwable) {
                        // A parse failure here is stored in lastException and leaves the current
                        // node.
                        val e1 = NetCoreException(1, 8, e.message ?: "", e)
                        lastException = e1
                        if (!errorHandler.handleError(e1)) throw e1
                        node.reportApiError(apiName)
                        break
                    }
                }
            }
            // Reached only after every node failed with a handled error; nodes is non-empty and
            // each failure sets lastException before break, so it is not null here.
            throw lastException!!
        }

        @JvmStatic
        @Throws(NetCoreException::class)
        fun registerClient(httpClient: OkHttpClient, clientInfo: ClientInfo, lookup: Lookup): UserInfo {
            // Registration sends clientInfo.jsonForApi as the form body and uses
            // ResponseHandler(7) in place of the default error handler, so that handler decides
            // which failures move on to another node.
            if (!Broadcaster.getInstance().isConnected()) throw NetCoreException(2)
            val errorHandler = ResponseHandler(7)
            val registerRequestBuilder = run {
                val requestBody = RequestBody.create("application/x-www-form-urlencoded".toMediaType(), clientInfo.jsonForApi)
                ClientRequestBuilder(clientInfo, requestBody, 7)
            }
            return requestApiLowLevel(httpClient, lookup, "US", "register_client", registerRequestBuilder,
                ResponseHandler(14), errorHandler) as UserInfo
        }
    }
}
