package app.pkg3

import app.util4.ByteUtils
import com.dorsazo.data.AppUpdateInfos
import functions.BuilderAction
import org.json.JSONObject

internal object AppUpdateInfoParser : BuilderAction {
    override fun invoke(json: JSONObject): AppUpdateInfos.AppUpdateInfo {
        // from_type 60 maps to 2. Any other value, or a missing one, maps to 1.
        val fromType = json.optInt("from_type", 1)
        return AppUpdateInfos.AppUpdateInfo(
            if (fromType == 1) 1
            else if (fromType == 60) 2 else 1,
            1792,
            json.optLong("length"),
            json.optString("url"),
            "",
            json.optString("version"),
            json.optString("pkg"),
            json.optString("md5"),
            ByteUtils.buildTimeranges(
                json.optString("up_during"),
                json.optInt("upg_next_on", 0) == 1),
            false,
            false
        )
    }
}
