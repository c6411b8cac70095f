/*
 * Fetches the live service nodes from a list of candidate hosts and registers a client, both
 * through the supplied NetCore. fetchLookup tries each base URL in order with a 30-second HTTP
 * client. It decodes the first usable JSON body into nodes plus an optional delay schedule and
 * returns at once. It converts each failure into a NetCoreException code and throws the last one
 * if no host succeeds. registerClient posts the client's form-encoded data through callApi. Both
 * methods refuse to run until DeviceState reports activation.
 */
package app.netcore2

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import services.AppInfo
import app.core2.DeviceState
import app.json.JsonUtils
import app.json2.JsonCodec
import kotlinx.serialization.SerializationException
import okhttp3.Request
import app.netcore.ClientRequestBuilder
import app.netcore.NetCore
import app.netcore.NetCoreException
import app.request.RequestOptions
import app.binding.ParcelDecoder.Companion.isLogEnabled
import app.binding.ParcelDecoder.Companion.logError
import app.binding.ParcelDecoder.Companion.logVerbose
import app.binding.ParcelDecoder.Companion.logWarn

import android.text.TextUtils

import com.dorsazo.data.ClientInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.LookupRst
import com.dorsazo.data.RedCodeRst
import com.dorsazo.data.UserInfo

import okhttp3.MediaType
import okhttp3.RequestBody

import java.io.IOException
import java.net.SocketTimeoutException

class LookupClient(val mNetCore: NetCore) {
    //获取所有域名地址信息
    fun fetchLookup(baseUrls: List<String>, userInfo: UserInfo?, clientInfo: ClientInfo?): Lookup {
        // Code 2 is thrown before any network work when the device is not activated.
        if (!DeviceState.get().isActivated()) {
            throw NetCoreException(2)
        }
        var lastError: NetCoreException? = null;
        val httpClient = mNetCore.getHttpClient(30000L);
        // The uid/did query is added only for environments listed in publicEnvNames.
        val lookupByUid = NetCoreManager.publicEnvNames.contains(AppInfo.env)
        val startMsg = "fetchLookup, lookupByUid:$lookupByUid, user:$userInfo, client:$clientInfo"
        // The exception is created but never thrown; it gives the warning log a stack trace of the
        // caller.
        val trace = RuntimeException()
        if (isLogEnabled()) {
            logWarn("ApiNetcoreImpl", trace, startMsg, null);
        }
        for (host in baseUrls) {
            try {
                var url = "$host/get_system_live_nodes"
                if (lookupByUid && userInfo != null) {
                    // When userInfo is given, clientInfo must be non-null; otherwise the
                    // NullPointerException is caught below and recorded as code 1 for this host.
                    url = "$url?uid=${userInfo?.userId}&did=${clientInfo!!.did}"
                }
                val req = Request.Builder();
                req.get()
                req.url(url);
                val rsp = httpClient.newCall(req.build()).execute();
                val body = rsp.body?.string()
                // A null body leaves lastError untouched and falls through to the next host.
                if (body != null) {
                    val lookupInfo = JsonUtils.getJsonParser(JsonCodec.Default)
                        .decode(body, LookupRst.serializer()) as LookupRst;
                    val nodesList = ArrayList<Lookup.Node>()
                    for ((envName, infoList) in lookupInfo.data) {
                        for (n in infoList) {
                            // A node is kept when it has an IP address or a base URL; entries with
                            // neither are logged and dropped.
                            if (!TextUtils.isEmpty(n.ipAddr) || !TextUtils.isEmpty(n.baseUrl)) {
                                nodesList.add(
                                    Lookup.Node(
                                        envName,
                                        n.nodeId,
                                        n.ipAddr,
                                        n.port,
                                        n.baseUrl,
                                        n.cDomain,
                                        n.cHost,
                                        n.cPort
                                    )
                                )
                            } else {
                                val ignoreMsg = "ApiNetcoreImpl~ Lookup~ ignore node: $envName -> $n"
                                if (isLogEnabled()) {
                                    logError("netcore", null, ignoreMsg, null);
                                }
                            }
                        }
                    }
                    if (nodesList.isEmpty()) {
                        // An empty node list is treated as a decoding failure, so it maps to code
                        // 6 and the next host is tried.
                        throw SerializationException("Lookup node is empty!")
                    }
                    var delay = Lookup.Delay()
                    if (lookupInfo.data.containsKey("FSRC")) {
                        // The same body is decoded a second time with the RedCodeRst schema to
                        // read the typed FSRC entries. Only the first entry is used.
                        val dataAry = (JsonUtils.getJsonParser(JsonCodec.Default)
                            .decode(body, RedCodeRst.serializer()) as RedCodeRst).data.get("FSRC")
                        val red_code = dataAry?.firstOrNull();
                        red_code?.let {
                            var start = 0;
                            var end = 0;
                            // The range is used only when it has exactly two bounds. For example,
                            // [5, 9] gives start 5 and end 9, and any other size leaves 0..0.
                            if(it.interRange.size==2){
                                start = it.interRange[0];
                                end = it.interRange[1];
                            }
                            delay = Lookup.Delay(it!!.redCode, it!!.interTm, start, end);
                        }
                    }
                    val lookup = Lookup(
                        nodesList,
                        delay
                    )
                    return lookup
                }
            } catch (e: Throwable) {
                val failMsg = "Can't fetchLookup use ${host}"
                if (isLogEnabled()) {
                    logVerbose("ApiNetcoreImpl", e, failMsg, null);
                }
                // SocketTimeoutException is tested before IOException because it is a subclass.
                // This gives timeouts code 3, decoding errors 6, other I/O errors 2 and anything
                // else 1.
                lastError = if (e is SocketTimeoutException) {
                    NetCoreException(3, 0, "", e)
                } else if (e is SerializationException) {
                    NetCoreException(6, 0, "", e)
                } else if (e is IOException) {
                    NetCoreException(2, 0, "", e)
                } else {
                    NetCoreException(1, 0, "", e)
                }
            }
        }
        // This fallback fires only if no host recorded an error, for example when every response
        // had a null body or baseUrls was empty.
        throw lastError ?: NetCoreException(
            1, 0,
            "Can't fetchLookup use env.Json!",
            null
        )
    }

    fun registerClient(
        clientInfo: ClientInfo?
    ): UserInfo {
        if (!DeviceState.get().isActivated()) {
            throw NetCoreException(2)
        }
        // The RequestOptions(7) value is passed as the last callApi argument, and
        // RequestOptions(9) is passed just before it.
        val env = RequestOptions(7)
        val authBody =
            (clientInfo!!.jsonForApi).toRequestBody("application/x-www-form-urlencoded".toMediaType())
        return mNetCore.callApi(
            mNetCore.getHttpClient(30000L), "US",
            "register_client",
            ClientRequestBuilder(clientInfo, authBody, 3),
            RequestOptions(9),
            env
        ) as UserInfo
    }
}
