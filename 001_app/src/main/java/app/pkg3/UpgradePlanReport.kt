/*
 * Network request that posts an upgrade plan's status and desc, plus Build.MODEL, to
 * report_upgrade_plan_status. It returns whatever getApi yields. The JSON is built by hand: only
 * desc is escaped, and a null status or desc is written as the text null.
 */
package app.pkg3

import android.os.Build
import app.netcore.EngineBase
import app.netcore.NetCore
import app.netcore2.ResponseParser
import org.json.JSONObject

// Reports the status of an upgrade plan.
class UpgradePlanReport(
    @JvmField val screenId: Long,
    @JvmField val mDid: String,
    @JvmField val status: String?,
    @JvmField val desc: String?,
) : EngineBase("report_upgrade_plan_status") {
    override fun execute(engine: NetCore): Any? {
        val body = StringBuilder()
            .append("{\"screen_id\":\"").append(screenId)
            .append("\", \"did\":\"").append(mDid)
            .append("\", \"status\":\"").append(status)
            .append("\", \"desc\":\"").append(escapeJson(desc))
            .append("\", \"mod\":\"").append(Build.MODEL).append("\"}")
        return engine.getApi(
            "/geo/api_digital_signage/json",
            "report_upgrade_plan_status", body.toString(),
            ResponseParser(5),
            NetCore.defaultErrorHandler,
        )
    }
}

// Escapes a value for use inside a JSON string literal; null stays null.
private fun escapeJson(value: String?): String? =
    value?.let { JSONObject.quote(it).let { quoted -> quoted.substring(1, quoted.length - 1) } }
