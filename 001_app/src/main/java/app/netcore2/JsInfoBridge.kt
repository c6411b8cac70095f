/*
 * Turns the page text passed in by gotInfo into a ZoneInfo stored on the TimezoneService. Each
 * trimmed line is matched against a Chinese or English label, and whatever follows the label is
 * kept as that field. A ZoneInfo is only stored when the time zone, IP and location pass the
 * checks; otherwise the service's zoneInfo stays as it was. On every path the call then opens the
 * ConditionVariable and calls scheduleDie(5000L), so a thread waiting on ready is released whether
 * or not parsing worked.
 */
package app.netcore2

import android.os.ConditionVariable
import android.webkit.JavascriptInterface
import app.network2.NetworkHelper
import com.dorsazo.data.ZoneInfo
import com.dorsazo.server.netcore.TimezoneService
import app.binding.ParcelDecoder as DebugLog

class JsInfoBridge(val timezoneService: TimezoneService, val ready: ConditionVariable) {

    // Parses the "yourInfo" text of the ipip.net page, line by line, in Chinese or English labels.
    @JavascriptInterface
    fun gotInfo(infos: String) {
        // These empty and zero defaults stay in place for any label that never appears, and the
        // empty strings make the final check fail.
        var ip: String = ""
        var location: String = ""
        var longitude: Double = 0.0
        var latitude: Double = 0.0
        var tz: String = ""
        for (line in infos.split("\n")) {
            val line = line.trim().toString();
            if (DebugLog.isEnabled()) {
                DebugLog.log("TimezoneService", null, "line: $line", null)
            }
            if (line.startsWith("IP地址", false)) {
                ip = line.substring("IP地址".length)
            } else if (line.startsWith("IP", true)) {
                ip = line.substring("IP".length)
            } else if (line.startsWith("位置信息", false)) {
                location = line.substring("位置信息".length)
            } else if (line.startsWith("Location", true)) {
                location = line.substring("Location".length)
            } else if (line.startsWith("经纬度", false)) {
                val kv = line.substring("经纬度".length)
                val points = kv.split(",");
                // With more or fewer than two comma-separated parts, both coordinates stay 0.0. An
                // unparseable part also becomes 0.0. For example, " 121.47, 31.23" splits and
                // trims to longitude 121.47 and latitude 31.23.
                if (points.size == 2) {
                    longitude = points[0].trim().toString().toDoubleOrNull() ?: 0.0
                    latitude = points[1].trim().toString().toDoubleOrNull() ?: 0.0
                }
            } else if (line.startsWith("Longitude and Latitude", true)) {
                val kv = line.substring("Longitude and Latitude".length)
                val points = kv.split(",");
                if (points.size == 2) {
                    longitude = points[0].trim().toString().toDoubleOrNull() ?: 0.0
                    latitude = points[1].trim().toString().toDoubleOrNull() ?: 0.0
                }
            } else if (line.startsWith("时区", false)) {
                tz = line.substring("时区".length)
            } else if (line.startsWith("Time Zone", true)) {
                tz = line.substring("Time Zone".length)
            }
        }
        // tz must contain "/", ip must give a non-null result from NetworkHelper.parseIpv4OrNull,
        // and location must not be empty.
        if (tz.isNotEmpty() && tz.contains("/") && ip.isNotEmpty() && NetworkHelper.parseIpv4OrNull(ip) != null && location.isNotEmpty()) {
            val info = synchronized (timezoneService) {
                ZoneInfo("ipip-webview", tz, location + "/" + ip,
                    longitude, latitude).also {
                    timezoneService.zoneInfo = it
                }
            }
            if (DebugLog.isEnabled()) {
                DebugLog.log("TimezoneService", null, "Got info: ${info}", null)
            }
        }
        ready.open()
        timezoneService.scheduleDie(5000L)
    }

}
