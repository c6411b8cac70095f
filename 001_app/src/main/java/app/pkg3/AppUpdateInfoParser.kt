/*
 * Turns one JSON entry of an app update response into an AppUpdateInfo, reading absent strings as
 * empty and an absent length as 0. from_type 60 gives type 2, and every other value gives type 1,
 * absent included. buildTimeranges parses up_during with the two patterns kept in
 * CheckApkUpdateRequest.
 */
package app.pkg3

import com.dorsazo.data.AppUpdateInfos
import com.dorsazo.data.Timerange
import org.json.JSONObject
import java.util.Calendar

internal object AppUpdateInfoParser : (JSONObject) -> AppUpdateInfos.AppUpdateInfo {
    override fun invoke(json: JSONObject): AppUpdateInfos.AppUpdateInfo {
        val fromType = json.optInt("from_type", 1)
        return AppUpdateInfos.AppUpdateInfo(
            type = if (fromType == 1) 1
            else if (fromType == 60) 2 else 1,
            url = json.optString("url"),
            size = json.optLong("length"),
            from = "",
            version = json.optString("version"),
            pkg = json.optString("pkg"),
            md5 = json.optString("md5"),
            timeranges = buildTimeranges(
                json.optString("up_during"),
                json.optInt("upg_next_on", 0) == 1),
        )
    }

    /**
     * up_during lists ranges split by ',' or ';': "d|HH:MM~HH:MM" every week on day d (0 Sunday to
     * 6 Saturday) or "YYYY-MM-DD|HH:MM~HH:MM" once on that date. nextBoot gives one "next-boot"
     * range instead. No range means any time.
     */
    @JvmStatic
    fun buildTimeranges(upDuring: String, nextBoot: Boolean): List<Timerange> {
        // next-boot takes priority, and up_during is then ignored entirely.
        if (nextBoot) return listOf(Timerange(0L, 0L, "next-boot"))
        val result = ArrayList<Timerange>()
        // Parts are trimmed and empty ones dropped; a part that matches neither pattern is skipped
        // silently, so "1|08:00~09:00;x" yields one weekly range.
        for (part in upDuring.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val date = CheckApkUpdateRequest.DATE_RANGE_PATTERN.matcher(part)
            if (date.matches()) {
                val cal = Calendar.getInstance()
                // clear zeroes the seconds and milliseconds, and the month is zero-based, hence
                // the minus one. The end keeps the start's date, so "YYYY-MM-DD|22:00~23:30" ends
                // at 23:30 on that same day.
                cal.clear()
                cal.set(date.group(1)!!.toInt(), date.group(2)!!.toInt() - 1, date.group(3)!!.toInt(),
                    date.group(4)!!.toInt(), date.group(5)!!.toInt(), 0)
                val start = cal.timeInMillis
                cal.set(Calendar.HOUR_OF_DAY, date.group(6)!!.toInt())
                cal.set(Calendar.MINUTE, date.group(7)!!.toInt())
                result.add(Timerange(start, cal.timeInMillis, "single"))
                continue
            }
            val week = CheckApkUpdateRequest.WEEKLY_RANGE_PATTERN.matcher(part)
            if (week.matches()) {
                val cal = Calendar.getInstance()
                // d % 7 + 1 maps 0 to SUNDAY (1) and 6 to SATURDAY (7); the week used is the one
                // Calendar.getInstance() falls in, with the current time as the base.
                cal.set(Calendar.DAY_OF_WEEK, week.group(1)!!.toInt() % 7 + 1)
                cal.set(Calendar.HOUR_OF_DAY, week.group(2)!!.toInt())
                cal.set(Calendar.MINUTE, week.group(3)!!.toInt())
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
                val start = cal.timeInMillis
                cal.set(Calendar.HOUR_OF_DAY, week.group(4)!!.toInt())
                cal.set(Calendar.MINUTE, week.group(5)!!.toInt())
                result.add(Timerange(start, cal.timeInMillis, "every-week"))
            }
        }
        return result
    }
}
