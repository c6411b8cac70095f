/*
 * Runs the network bootstrap on the engine in a fixed order: it refreshes the cached client info,
 * fetches a lookup when none is cached or a fetch is forced, registers the client when no user
 * info is cached, and signs in when no token is cached. It then downloads the block list from the
 * first BLOCK node and passes it to the manager. Each cache write posts a notifyChange with its
 * own code to manager.handler. The order matters because sign-in needs the user's apiKey and the
 * block fetch reads the lookup.
 */
package app.netcore2

import okhttp3.MediaType.Companion.toMediaType
import app.common.Feature
import app.json2.JsonCodec
import app.api.ApiHandler
import app.netcore.ClientRequestBuilder
import app.netcore.EngineBase
import app.netcore.NetCore as Engine
import app.netcore.NetCoreException as NetException
import app.pkg2.Broadcaster as NetworkMonitor
import app.trace.StartupTracer
import com.dorsazo.data.Blocks
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import java.io.IOException
import java.util.TimeZone
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * forceFetch makes the task fetch a new lookup even when one is already cached.
 */
class ConfigFetchTask(val manager: NetCoreManager, val forceFetch: Boolean) : EngineBase("fetch") {

    @Throws(NetException::class, IllegalAccessException::class)
    override fun execute(engine: Engine): Any {
        val manager = this.manager
        // The env cache must already hold a value, because `!!` throws otherwise; only the first
        // env entry's base URLs are used.
        val envInfo: EnvInfo = manager.envCache.peek()!!
        var lastLookup = manager.lookupCache.peek()
        val lastClientInfo = manager.clientInfoCache.peek()
        var lastUserInfo = manager.userCache.peek()
        var lastToken = manager.tokenCache.peek()
        val clientInfo = manager.buildClientInfo()
        // The cache is written and event 16 posted only when the freshly built client info differs
        // from the cached one.
        if (lastClientInfo != clientInfo) {
            manager.clientInfoCache.set(clientInfo)
            manager.handler.post { manager.notifyChange(16) }
        }
        // A client registered in this run gets its lookup redone after the blocks are fetched
        val userInfoMissing = lastUserInfo == null
        var lookup = if (lastLookup == null || forceFetch) run {
            val lookup = manager.lookupClient.fetchLookup(
                envInfo.envList[0].baseUrls,
                lastUserInfo,
                clientInfo
            )
            // On a first run lastLookup is null, so any fetched lookup is stored and event 2 is
            // posted.
            if (lastLookup != lookup) {
                manager.lookupCache.set(lookup)
                manager.handler.post { manager.notifyChange(2) }
            }
            val tracer = StartupTracer.instance
            manager.handler.post { tracer.netcoreLookupFinish() }
            return@run lookup
        } else lastLookup
        if (lastUserInfo == null) {
            lastUserInfo = try {
                // Only a NetException of type 6 with code 414 falls back to the restore_client
                // call; every other NetException is rethrown.
                manager.lookupClient.registerClient(clientInfo)
            } catch(e: NetException) {
                e.printStackTrace()
                if (e.type != 6 || e.code != 414) {
                    throw e
                }
                if(!NetworkMonitor.get().isConnected()) throw NetException(2)
                val body = "client_id=${clientInfo.did}&mac_addr=${clientInfo.mac}"
                    .toRequestBody("application/x-www-form-urlencoded".toMediaType())
                val apiEngine = manager.netCore
                apiEngine.callApi(
                    apiEngine.getHttpClient(30000L), "US", "restore_client",
                    ClientRequestBuilder(clientInfo, body, 6),
                    ApiHandler(5),
                    Engine.defaultErrorHandler
                ) as UserInfo
            } catch (e: Throwable) {
                // This clause sees only non-NetException failures from registerClient; anything
                // thrown inside the handler above passes it by.
                e.printStackTrace()
                throw e
            }
            // lastUserInfo here comes from either registration or restore.
            manager.userCache.set(lastUserInfo)
            manager.handler.post { manager.notifyChange(4) }
        }
        if (lastToken == null) {
            if(!NetworkMonitor.get().isConnected()) throw NetException(2)
            // The apiKey comes from the user info just obtained or cached, and the timezone is the
            // device default ID, such as "Europe/Berlin".
            val body = "client_id=${clientInfo.did}&client_key=${lastUserInfo.apiKey}&client_timezone=${TimeZone.getDefault().id}&force_act=0&client_info=${clientInfo.jsonForApi}"
                .toRequestBody("application/x-www-form-urlencoded".toMediaType())
            val apiEngine = manager.netCore
            lastToken = apiEngine.callApi(
                apiEngine.getHttpClient(30000L), "US", "signin_client",
                ClientRequestBuilder(clientInfo, body, 8),
                ApiHandler(4),
                Engine.defaultErrorHandler
            ) as Token
            manager.tokenCache.set(lastToken)
            manager.handler.post { manager.notifyChange(8) }
        }
        // The cache is read again, and the local lookup is used only if the cache is empty.
        lastLookup = manager.lookupCache.peek() ?: lookup
        val blockNodes = lastLookup.nodeOf("BLOCK")
        // A missing BLOCK node or a base URL that is not http(s) both yield Blocks.DEFAULT without
        // any request.
        val result = if(blockNodes.isEmpty()) {
            Blocks.DEFAULT
        } else blockNodes[0].baseUrl.let {
            baseUrl ->
            when {
                baseUrl.startsWith("http://") || baseUrl.startsWith("https://") -> {
                    val resp = Request.Builder().apply {
                        get()
                        url(baseUrl)
                    }.build().let {
                        try {
                            // An IOException maps to type 2, the same type as the offline case;
                            // any other failure maps to type 1.
                            manager.netCore.getHttpClient(30000L).newCall(it).execute()
                        } catch (e: IOException) {
                            throw NetException(2, 0, "", e)
                        } catch (e: Throwable) {
                            throw NetException(1, 0, "", e)
                        }
                    }
                    val code = resp.code
                    if (code != 200) {
                        // For a non-200 status, the status code and the body text go into the
                        // exception.
                        throw NetException(5, code, resp.body?.string()?:"", null)
                    }
                    val json = resp.body?.string() ?: throw NetException(6, 0, "Response is empty", null)
                    try {
                        // Any decode failure is rewrapped as type 6 with the parser's message.
                        JsonCodec.of(kotlinx.serialization.json.Json.Default).decode(json, Blocks.serializer())
                    } catch(e: Throwable) {
                        throw NetException(6, 0, e.message?:"", e)
                    }
                }
                else -> Blocks.DEFAULT
            }
        }
        // updateBlocks runs on the task's thread, not through the handler.
        manager.updateBlocks(result)
        // The re-lookup compares against the lookup taken earlier in this run and posts event 2
        // only when the result differs.
        if(Feature.RELOOKUP in NetCoreManager.ENABLED_FEATURES && userInfoMissing) {
            val newLookup = manager.lookupClient.fetchLookup(
                envInfo.envList[0].baseUrls,
                lastUserInfo,
                clientInfo
            )
            if (lookup != newLookup) {
                manager.lookupCache.set(newLookup)
                manager.handler.post { manager.notifyChange(2) }
            }
        }
        return ""
    }
}
