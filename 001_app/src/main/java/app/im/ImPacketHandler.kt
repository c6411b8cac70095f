package app.im

import app.common.CommonUtils
import app.job.FunctionTask1
import app.netcore.JsonParser
import app.netcore.NetCore
import app.netcore.NetCoreException
import app.request.ResponseParser
import app.util4.Helpers
import com.umeng.analytics.MobclickAgent

class ImPacketHandler(
    @JvmField val owner: Any?,
    @JvmField val payload: Any?
) : B2.h_2, JsonParser {
    override fun processPacket(packet: F2.j_2?) {
        packet!!
        val manager = owner as ImManager
        val message = packet as F2.i_2
        val from = message.c
        val msg = message.j(null)?.a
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
        manager.handler.post(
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
        owner as ResponseParser
        return ResponseParser.parseResponse(payload as NetCore, json)
    }
}
