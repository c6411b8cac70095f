package app.onoff

import app.netcore2.ScreenCallbackAdapter
import com.dorsazo.data.OnOffs

/**
 * Reads the cloud's on/off schedule out of the screen text (data[0].deploy_info.on_off_policy,
 * ScreenCallbackAdapter kind 6) as the "api" OnOffs; null when the screen has none.
 */
object OnOffsParser {
    @JvmStatic
    fun parse(json: String): OnOffs? =
        ScreenCallbackAdapter(1, this, OnOffsParser::class.java, "parse", "parse(Ljava/lang/String;)Lcom/dorsazo/data/OnOffs;", 0, 6)
            .invoke(json) as OnOffs?
}

typealias ApiOnOffParser = OnOffsParser
