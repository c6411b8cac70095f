/*
 * Fetches the screen's app whitelist through get_screen_white_apps, sending only the screen id and
 * casting the ResponseParser(4) result to AppWhiteList.
 */
package app.pkg3

import app.netcore.EngineBase
import app.netcore.NetCore
import app.netcore2.ResponseParser
import com.dorsazo.data.AppWhiteList

internal class GetScreenWhiteAppsRequest(private val screenId: Long) : EngineBase("get_screen_white_apps") {
    override fun execute(engine: NetCore): Any? {
        return engine.getApi("/geo/api_digital_signage/json", "get_screen_white_apps",
            """{"screen_id":"$screenId"}""", ResponseParser(4), NetCore.defaultErrorHandler) as AppWhiteList
    }
}
