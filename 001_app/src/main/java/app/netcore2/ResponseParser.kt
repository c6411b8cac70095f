/*
 * Turns a JSON response object into a result chosen by the integer type given at construction;
 * TimeZoneFetcher uses type 0 for its geo lookup. Every branch reads fields with org.json opt
 * getters, so missing fields become defaults such as empty strings, 0 or NaN instead of
 * exceptions. Type 0 can yield null when no time zone is present. Type 3 throws code 6 for
 * incomplete ROM data. Unknown types fall back to a video URL or the raw JSON text.
 */
package app.netcore2

import com.dorsazo.data.AppUpdateInfos
import com.dorsazo.data.AppWhiteList
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ZoneInfo

import app.parser.Closer
import app.pkg3.AppUpdateInfoParser.buildTimeranges
import app.util.jsonToMap

import app.netcore.NetCore
import app.netcore.NetCoreException
import app.pkg3.AppUpdateInfoParser
import app.pkg3.WhiteAppParser
import app.screen3.UploadResult

import org.json.JSONObject

class ResponseParser(val type: Int) : Closer(24) {
    override fun parse(data: JSONObject): Any? {
        return when (type) {
            0 -> {
                val timezoneId = data.optString("time_zone");
                val countryName = data.optString("country_name");
                val cityName = data.optString("city_name");
                // A missing or empty time_zone makes the whole result null, even if other fields
                // are present.
                if (timezoneId.isEmpty()) {
                    null;
                } else {
                    ZoneInfo(
                        "examplesign",
                        timezoneId,
                        "$countryName/$cityName",
                        data.optDouble("latitude"),
                        data.optDouble("longitude")
                    );
                };
            }
            1 -> {
                AppUpdateInfos(
                    data.optString("last_version"),
                    NetCore.parseJsonList(
                        data.optJSONArray("need_up_apks"),
                        AppUpdateInfoParser
                    )
                )
            }
            // Type 2 builds the same ROM update as type 3 but skips the completeness check.
            2 -> {
                val versionObj = data.optJSONObject("version");
                // When the version object is absent, both the from and to versions fall back to
                // empty strings.
                val fromVersion = versionObj?.optString("from") ?: "";
                val toVersion = versionObj?.optString("to") ?: "";
                AppUpdateInfos.RomUpdateInfo(
                    data.optLong("last_version"),
                    data.optJSONObject("hardware").jsonToMap(),
                    data.optJSONObject("software").jsonToMap(),
                    AppUpdateInfos.AppUpdateInfo(
                        3,
                        data.optString("url"),
                        data.optLong("length"),
                        fromVersion,
                        toVersion,
                        "rom",
                        data.optString("md5"),
                        buildTimeranges(
                            data.optString("up_during"),
                            data.optInt("upg_next_on", 0) == 1
                        ),
                        data.optInt("unbind_update",  0) == 1,
                        data.optInt("force_update", 0) == 1,
                    )
                )
            }
            3 -> {
                val versionObj = data.optJSONObject("version");
                val fromVersion = versionObj?.optString("from") ?: "";
                val toVersion = versionObj?.optString("to") ?: "";
                val romTarget = AppUpdateInfos.AppUpdateInfo(
                    3,
                    data.optString("url"),
                    data.optLong("length"),
                    fromVersion,
                    toVersion,
                    "rom",
                    data.optString("md5"),
                    buildTimeranges(
                        data.optString("up_during"),
                        data.optInt("upg_next_on", 0) == 1
                    ),
                    data.optInt("unbind_update",  0) == 1,
                    data.optInt("force_update",  0) == 1,
                );
                // The check rejects a ROM entry with an empty url, an empty md5 or a length of 0
                // or less. For example, a missing length field reads as 0 and throws.
                if (romTarget.url.isEmpty() || romTarget.size <= 0 || romTarget.md5.isEmpty()) {
                    throw NetCoreException(6, 0, "Wrong rom info:$romTarget", null);
                }
                AppUpdateInfos.RomUpdateInfo(
                    data.optLong("last_version"),
                    data.optJSONObject("hardware").jsonToMap(),
                    data.optJSONObject("software").jsonToMap(),
                    romTarget
                );
            }
            4 -> {
                AppWhiteList(
                    data.optString("last_version"),
                    NetCore.parseJsonList(
                        data.optJSONArray("apps_list"),
                        WhiteAppParser
                    )
                )
            }
            // Types 5 and 6 both yield true exactly when done equals 1.
            5 -> {
                data.optInt("done", 0) == 1;
            }
            6 -> {
                data.optInt("done", 0) == 1;
            }
            7 -> {
                // Each entry is keyed by its type, and the rest of the object serialized as text
                // becomes the value. For example, {"type":"a","x":1} becomes "a" -> {"x":1}. A
                // later entry with the same type overwrites an earlier one. Entries without a type
                // are skipped.
                val ary = data.optJSONArray("config_dict_list");
                val retMap = HashMap<String, String>();
                if (ary != null) {
                    for (i in 0 until ary.length()) {
                        val one = ary.optJSONObject(i);
                        if (one != null) {
                            val type = one.optString("type");
                            if (type.isNotEmpty()) {
                                // remove() mutates the entry inside the caller's data object, so
                                // the type field is gone from it afterwards.
                                one.remove("type")
                                retMap.put(type, one.toString());
                            }
                        }
                    }
                }
                ConfigInfo(
                    data.optLong("last_version"),
                    retMap
                )
            }
            8 -> {
                UploadResult(
                    data.optString("video_id"),
                    data.optString("file_id"),
                    data.optString("photo_thumb"),
                    data.optString("video_key"),
                    data.optString("video_url")
                );
            }
            9 -> {
                // Type 9 fills the same UploadResult as type 8 but from the photo fields, with
                // file_key in place of video_key.
                UploadResult(
                    data.optString("photo_id"),
                    data.optString("file_id"),
                    data.optString("photo_thumb"),
                    data.optString("file_key"),
                    data.optString("photo_url")
                );
            }
            10 -> {
                data.optString("verify_code")
            }
            11 -> {
                data.optString("photo_url")
            }
            else -> {
                // This returns video_url when the key exists; otherwise it returns the whole
                // response serialized as text.
                data.optString("video_url", data.toString());
            }
        }
    }

}
