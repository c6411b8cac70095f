/*
 * Network request that posts one package update's status to report_package_update_status. The JSON
 * body is built by hand: screen_id, did, pkg, from, to and desc are quoted strings, while status
 * is written bare. Only desc passes through escapeJson. The server's parsed answer is discarded,
 * and execute returns the same ReportInfo it was given.
 */
package app.pkg3

import com.dorsazo.data.ReportInfo
import app.netcore.EngineBase
import app.netcore.NetCore
import app.netcore2.ResponseParser
import org.json.JSONObject

// Reports the status of a package update.
internal class PackageUpdateReport(
    @JvmField val screenId: Long,
    @JvmField val mDid: String,
    @JvmField val reportInfo: ReportInfo,
) : EngineBase("report_package_update_status") {
    override fun execute(engine: NetCore): Any {
        // An empty "from" is sent as "0.0", so a fresh install reads as an update from 0.0.
        val from = if (reportInfo.from.isEmpty()) "0.0" else reportInfo.from
        val body = StringBuilder()
            .append("{\"screen_id\":\"").append(screenId)
            .append("\", \"did\":\"").append(mDid)
            .append("\", \"pkg\":\"").append(reportInfo.pkg)
            .append("\", \"from\":\"").append(from)
            .append("\", \"to\":\"").append(reportInfo.to)
            .append("\", \"status\":").append(reportInfo.state)
            .append(", \"desc\":\"").append(escapeJson(reportInfo.desc))
            .append("\"}")
        engine.getApi(
            "/geo/api_digital_signage/json",
            "report_package_update_status", body.toString(),
            ResponseParser(6),
            NetCore.defaultErrorHandler,
        )
        // Returns the input, not the parsed response.
        return reportInfo
    }
}

// Escapes a value for use inside a JSON string literal; null stays null.
private fun escapeJson(value: String?): String? =
    value?.let { JSONObject.quote(it).let { quoted -> quoted.substring(1, quoted.length - 1) } }
