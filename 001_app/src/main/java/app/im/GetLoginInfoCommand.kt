package app.im

import app.netcore.EngineBase
import app.netcore.NetCore
import app.netcore.NetCoreException
import app.binding.ParcelDecoder
import com.dorsazo.data.LoginInfo
import com.dorsazo.data.Lookup

class GetLoginInfoCommand : EngineBase("get") {
    @Throws(NetCoreException::class)
    override fun execute(engine: NetCore): Any {
        val servers =
            engine.getLookup(30000).nodeOf("CS").map { node: Lookup.Node ->
                LoginInfo.Server(node.cDomain, node.cHost, node.cPort)
            }
        return LoginInfo(
                ParcelDecoder.deviceManager().currentEnv().envToken,
                engine.getUserInfo(30000).userId.toString() + "",
                engine.fetchToken(30000).chatToken, servers)
    }
}
