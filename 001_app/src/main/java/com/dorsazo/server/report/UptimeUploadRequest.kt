package com.dorsazo.server.report

import app.netcore.EngineBase
import app.netcore.NetCore

/**
 * Reports the power-on spans of screen [screenId] ("report_screen_uptime"): each span as its
 * power-on and power-off time in epoch seconds plus the boot token. Hands back the spans it sent,
 * so the caller drops exactly those from its history.
 */
class UptimeUploadRequest(
    @JvmField val screenId: Long,
    @JvmField val uptimes: List<Uptime>,
) : EngineBase("report_screen_uptime") {
    override fun execute(engine: NetCore): Any {
        val body = StringBuilder().append("{\"screen_id\":").append(screenId).append(", \"uptimes\":[")
        for ((i, uptime) in uptimes.withIndex()) {
            if (i > 0) {
                body.append(',')
            }
            body.append("{\"on\":").append(uptime.powerOnAt / 1000)
                .append(", \"off\":").append(uptime.powerOffAt / 1000)
                .append(", \"boot\":\"").append(uptime.bootToken).append("\"}")
        }
        body.append("]}")
        engine.getApi(
            "/geo/api_digital_signage/json",
            "report_screen_uptime", body.toString(),
            AcceptAllStringFilter(),
            NetCore.defaultErrorHandler,
        )
        return uptimes
    }
}
