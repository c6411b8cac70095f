package app.im

import app.common.CommonUtils
import app.job.FunctionTask1
import app.netcore.JsonParser
import app.netcore.NetCore
import app.netcore.NetCoreException
import app.util4.Helpers
import com.umeng.analytics.MobclickAgent
import org.jivesoftware.smack.PacketListener
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Packet

class ImPacketHandler(
    @JvmField val owner: Any?,
    @JvmField val payload: Any?
) : PacketListener, JsonParser {
    override fun processPacket(packet: Packet?) {
        packet!!
        val manager = owner as ImManager
        val message = packet as Message
        val from = message.from
        val msg = message.body
        val json = CommonUtils.parseJsonObject(msg!!)
        if (json != null) {
            val reporter = Helpers.umengReporter()
            val cmd = json.optString("cmd", "unknow")
            if (reporter.enabled) {
                val text = "Umeng~ reportServerImMsg: $cmd"
                if (Helpers.isLogEnabled()) {
                    Helpers.logLine("report", text)
                }
                MobclickAgent.onEvent(reporter.context, "im_server_cmd", mapOf("cmd" to cmd))
            }
        }
        manager.appHandler.post(
            FunctionTask1(
                manager::processInMainThread,
                payload,
                from,
                msg
            )
        )
        val logText = "ImManager~ new im msg, from:$from, msg:$msg"
        if (Helpers.isLogEnabled()) {
            Helpers.logMessage("im", null, logText, null)
        }
    }

    @Throws(NetCoreException::class)
    override fun parse(json: String?): Any? {
        // As a parser, the owner is the reply parser that does the work.
        return (owner as JsonParser).parse(json)
    }
}
