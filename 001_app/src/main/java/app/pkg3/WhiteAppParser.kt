/*
 * Maps one whitelist JSON entry to a WhiteApp: from_type 60 gives type 2 and any other value gives
 * 1, and the last flag is true when expire_status is 0 or absent.
 */
package app.pkg3

import com.dorsazo.data.AppWhiteList
import org.json.JSONObject

internal object WhiteAppParser : (JSONObject) -> AppWhiteList.WhiteApp {
    override fun invoke(json: JSONObject): AppWhiteList.WhiteApp {
        val fromType = json.optInt("from_type", 1)
        return AppWhiteList.WhiteApp(json.optString("boundleid"), json.optString("name"),
            if (fromType == 1) 1
            else if (fromType == 2) 1
            else if (fromType == 60) 2 else 1,
            json.optString("p_app_version"),
            json.optString("p_app_url"),
            json.optInt("expire_status", 0) == 0)
    }
}
