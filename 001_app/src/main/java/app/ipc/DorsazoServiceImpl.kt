package app.ipc

import adb.PowerManagerModule
import app.aidl.DorsazoClient
import app.aidl.DorsazoServiceStub
import com.dorsazo.server.MService
import ipc.PowerManagerProxy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * IDorsazoService as MService serves it to other apps (the old netcore client, app/netcore's
 * DorsazoNetCoreClient): the env, tokens, user and lookup nodes come from the server's
 * NetCoreManager, and registered clients get the events MService broadcasts (EventDispatcher 3).
 * Nothing here waits: values not fetched yet are answered as null.
 */
class DorsazoServiceImpl(@JvmField val server: MService) : DorsazoServiceStub() {

    init {
        attachInterface(this, "com.dorsazo.server.aidl.IDorsazoService")
    }

    override fun registerClient(client: DorsazoClient?) {
        if (client != null) server.callbacks.register(client)
    }

    /** The English name of the current env (the client matches it against env nameEn). */
    override fun getState(): String? = server.m_datasource.envCache.peek()?.envList?.firstOrNull()?.nameEn

    /** The user id the server signed in as. */
    override fun getStatus(): String? = server.m_datasource.userCache.peek()?.userId?.toString()

    /** The base URLs of the lookup nodes of one class (e.g. "CS") as a JSON string list. */
    override fun queryConfig(name: String?): String? {
        val lookup = server.m_datasource.lookupCache.peek() ?: return null
        val urls = lookup.nodes.filter { it.name == name }.map { it.baseUrl }
        if (urls.isEmpty()) return null
        return Json.encodeToString(ListSerializer(String.serializer()), urls)
    }

    /** The device id (did) of this client, null before the client info is known. */
    override fun getDeviceId(): String? = server.m_datasource.getClientInfo()?.did

    /** The api key of the signed-in user. */
    override fun getUuid(): String? = server.m_datasource.userCache.peek()?.apiKey

    /** The Chinese name of the current env (the client matches it against env nameCn). */
    override fun getSystemInfo(): String? = server.m_datasource.envCache.peek()?.envList?.firstOrNull()?.nameCn

    /** The auth token. */
    override fun getAppVersion(): String? = server.m_datasource.tokenCache.peek()?.authToken

    /** The chat token. */
    override fun getFirmwareVersion(): String? = server.m_datasource.tokenCache.peek()?.chatToken

    /** Reboots through the shell's power module; nothing happens while the shell is not connected. */
    override fun reboot() {
        val power = PowerManagerModule.getInstance().service as PowerManagerProxy? ?: return
        power.reboot()
    }
}
