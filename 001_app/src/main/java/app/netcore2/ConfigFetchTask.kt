package app.netcore2

import app.common.Feature
import app.json2.JsonCodec
import app.net.Engine
import app.net.NetException
import app.net.NetTask
import app.network.NetworkMonitor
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

class ConfigFetchTask(val manager: NetCoreManager, val forceFetch: Boolean) : NetTask<Any>("fetch") {

    @Throws(NetException::class, IllegalAccessException::class)
    override fun execute(engine: Engine): Any {
        val manager = this.manager
        val envInfo: EnvInfo = manager.envStore.current()!!
        var lastLookup = manager.lookupStore.current()
        val lastClientInfo = manager.clientStore.current()
        var lastUserInfo = manager.userStore.current()
        var lastToken = manager.tokenStore.current()
        val clientInfo = manager.collectClientInfo()
        if (lastClientInfo != clientInfo) {
            manager.clientStore.update(clientInfo)
            manager.handler.post { manager.notifyChange(16) }
        }
        // A client registered in this run gets its lookup redone after the blocks are fetched
        val userInfoMissing = lastUserInfo == null
        var lookup = if (lastLookup == null || forceFetch) run {
            val lookup = manager.api.lookup(
                envInfo.envList[0].baseUrls,
                lastUserInfo,
                clientInfo
            )
            if (lastLookup != lookup) {
                manager.lookupStore.update(lookup)
                manager.handler.post { manager.notifyChange(2) }
            }
            val tracer = StartupTracer.instance
            manager.handler.post { tracer.netcoreLookupFinish() }
            return@run lookup
        } else lastLookup
        if (lastUserInfo == null) {
            lastUserInfo = try {
                manager.api.register(clientInfo)
            } catch(e: NetException) {
                e.printStackTrace()
                if (e.type != 6 || e.code != 414) {
                    throw e
                }
                if(!NetworkMonitor.get().isConnected()) throw NetException(2)
                val body = RequestBody.create(
                    MediaType.b("application/x-www-form-urlencoded"),
                    "client_id=${clientInfo.did}&mac_addr=${clientInfo.mac}"
                )
                val apiEngine = manager.api.engine
                apiEngine.call(
                    apiEngine.client(30000L), "US", "restore_client",
                    { builder: Request.Builder -> builder.post(body) },
                    { text: String -> JsonCodec.of(j2.c_2.d).decode(text, UserInfo.serializer()) },
                    Engine.DEFAULT_POLICY
                )!!
            } catch (e: Throwable) {
                e.printStackTrace()
                throw e
            }
            manager.userStore.update(lastUserInfo)
            manager.handler.post { manager.notifyChange(4) }
        }
        if (lastToken == null) {
            if(!NetworkMonitor.get().isConnected()) throw NetException(2)
            val body = RequestBody.create(
                MediaType.b("application/x-www-form-urlencoded"),
                "client_id=${clientInfo.did}&client_key=${lastUserInfo.apiKey}&client_timezone=${TimeZone.getDefault().id}&force_act=0&client_info=${clientInfo.jsonForApi}"
            )
            val apiEngine = manager.api.engine
            lastToken = apiEngine.call(
                apiEngine.client(30000L), "US", "signin_client",
                { builder: Request.Builder -> builder.post(body) },
                { text: String -> JsonCodec.of(j2.c_2.d).decode(text, Token.serializer()) },
                Engine.DEFAULT_POLICY
            )!!
            manager.tokenStore.update(lastToken)
            manager.handler.post { manager.notifyChange(8) }
        }
        lastLookup = manager.lookupStore.current() ?: lookup
        val blockNodes = lastLookup.nodeOf("BLOCK")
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
                            manager.api.engine.client(30000L).newCall(it).execute()
                        } catch (e: IOException) {
                            throw NetException(2, 0, "", e)
                        } catch (e: Throwable) {
                            throw NetException(1, 0, "", e)
                        }
                    }
                    val code = resp.code()
                    if (code != 200) {
                        throw NetException(5, code, resp.body()?.string()?:"", null)
                    }
                    val json = resp.body()?.string() ?: throw NetException(6, 0, "Response is empty", null)
                    try {
                        JsonCodec.of(j2.c_2.d).decode(json, Blocks.serializer())
                    } catch(e: Throwable) {
                        throw NetException(6, 0, e.message?:"", e)
                    }
                }
                else -> Blocks.DEFAULT
            }
        }
        manager.updateBlocks(result)
        if(Feature.RELOOKUP in NetCoreManager.ENABLED_FEATURES && userInfoMissing) {
            val newLookup = manager.api.lookup(
                envInfo.envList[0].baseUrls,
                lastUserInfo,
                clientInfo
            )
            if (lookup != newLookup) {
                manager.lookupStore.update(newLookup)
                manager.handler.post { manager.notifyChange(2) }
            }
        }
        return ""
    }
}
