package app.screen3

import app.netcore.EngineBase
import app.netcore.JsonParser
import app.netcore.NetCore
import app.netcore2.ResponseParser
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import org.json.JSONObject

/** A get_screen_info reply: the parsed screen (null when the cloud knows no screen) and its raw text. */
class ScreenResult(@JvmField val info: ScreenInfo?, @JvmField val json: String?) {
    override fun toString(): String = "ScreenResult(info=$info)"
}

/**
 * What ScreenManager starts from: the stored (or freshly fetched) screen text and info, the LAN ip
 * and network type last reported, the forced support-rotate setting and the config info.
 */
class ScreenInitResult(
    @JvmField val json: String?,
    @JvmField val screenInfo: ScreenInfo?,
    @JvmField val lanIp: String?,
    @JvmField val netType: String?,
    @JvmField val rotation: Boolean?,
    @JvmField val configInfo: ConfigInfo?,
)

typealias InitData = ScreenInitResult

/** The bound-method task that ScreenManager posts for itself (kind 0 = checkLanip). */
typealias FunctionTaskItem = ScreenTaskRef

/**
 * Reads a get_screen_info reply {"rst":..,"data":[{screen}]}: data[0] is the screen, keyed as the
 * cloud sends it (screen_id, screen_key, screen_name, display.v_or_h, owner_shop, ...). The env token
 * is the one of the env the NetCore talks to, so a screen read under another env can be told apart.
 */
object ScreenInfoParser : JsonParser {
    override fun parse(json: String): Any? = parse(NetCore.get(), json)

    @JvmStatic
    fun parse(engine: NetCore, json: String): ScreenResult {
        val data = JSONObject(json).optJSONArray("data")
        val screen = if (data != null && data.length() > 0) data.optJSONObject(0) else null
        // An empty data[0] (the "{\"data\":[{}]}" placeholder) means no screen yet.
        if (screen == null || screen.length() == 0) return ScreenResult(null, json)
        val display = screen.optJSONObject("display")
        var rotation = ScreenInfo.ORIENTATION_LANDSCAPE
        var supportRotate = false
        if (display != null) {
            val vertical = "vertical" == display.optString("v_or_h")
            val reverse = display.optInt("reverse_rotate") == 1
            rotation = if (vertical) (if (reverse) 4 else 2) else (if (reverse) 3 else 1)
            supportRotate = display.optInt("physical_rotate") == 1
        }
        val owner = screen.optJSONObject("owner_shop")
        val subs = ArrayList<ScreenInfo.SubScreenInfo>()
        screen.optJSONArray("all_displayinfo")?.let { all ->
            for (i in 0 until all.length()) {
                val one = all.optJSONObject(i) ?: continue
                subs.add(
                    ScreenInfo.SubScreenInfo(
                        one.optLong("screen_id"), one.optString("port"),
                        one.optInt("displaynum"), one.optInt("orientation", 1)
                    )
                )
            }
        }
        val envToken = try {
            engine.getEnvInfo(30000L).envList.firstOrNull()?.envToken ?: ""
        } catch (e: Throwable) {
            ""
        }
        val info = ScreenInfo(
            envToken,
            screen.optString("last_version"),
            screen.optLong("screen_id"),
            screen.optString("screen_key"),
            screen.optString("screen_name"),
            screen.optString("screen_label"),
            screen.optString("device_did"),
            screen.optLong("device_uid"),
            rotation,
            supportRotate,
            owner?.optLong("shop_id") ?: 0L,
            owner?.optString("shop_name") ?: "",
            screen.optString("status") == "bind",
            screen.optLong("bind_user_id"),
            screen.optString("sg_status") == "joined",
            screen.optString("play_status") == "start",
            subs,
            screen.optInt("dual_screen", 1),
            screen.optInt("display_num", 1),
        )
        return ScreenResult(info, json)
    }
}

/**
 * The screen's cloud calls: kind 0 get_screen_info (a ScreenResult), kind 1 get_ds_func_config_info
 * (a ConfigInfo, from the version the manager holds).
 */
class ScreenAction(@JvmField val manager: ScreenManager, @JvmField val kind: Int) : EngineBase(manager) {
    override fun execute(engine: NetCore): Any? {
        return when (kind) {
            0 -> engine.getApi(API_PATH, "get_screen_info", "{}", ScreenInfoParser, NetCore.defaultErrorHandler)
            else -> {
                val version = manager.configInfo?.version ?: 0L
                engine.getApi(
                    API_PATH, "get_ds_func_config_info", JSONObject().put("last_version", version).toString(),
                    ResponseParser(7), NetCore.defaultErrorHandler
                )
            }
        }
    }

    companion object {
        const val API_PATH = "/geo/api_digital_signage/json"
    }
}
