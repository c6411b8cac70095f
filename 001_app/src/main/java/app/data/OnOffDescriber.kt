/*
 * Turns one on/off schedule entry into a short text such as {ON,everyday,<start>~<end>} and
 * returns it as a Producer of strings. invoke picks a layout from schedule.mode 1 to 5 and reads
 * calendar fields of the start time in the TimeRules.shanghaiZone time zone. Any other mode prints
 * begin and end as raw numbers, so mode 9 gives {OFF,unknown,1000~2000}.
 */
package app.data

import app.range.TimeRules
import com.dorsazo.data.OnOffs
import functions.Producer
import java.util.Calendar

class OnOffDescriber(val schedule: OnOffs.OnOff, val kind: Int): Producer {
    override fun invoke(): String {
        val powerOn = if (schedule.on) "ON" else "OFF"
        // A single Calendar in this fixed zone is used by every branch, so the weekday and day of
        // month follow that zone rather than the device's zone.
        val cal = Calendar.getInstance(TimeRules.shanghaiZone)
        val begin = schedule.start
        val end = schedule.end
        return when(schedule.mode) {
            1 -> buildString {
                append("{")
                append(powerOn).append(",")
                
                append("everyday").append(",")
                append(OnOffs.OnOff.formatTime(begin, cal))
                append("~")
                append(OnOffs.OnOff.formatTime(end, cal))
                
                append("}")
            }
            
            2 -> buildString {
                append("{")
                append(powerOn).append(",")
                
                // The calendar is set to begin first so that the weekday read on the next lines
                // belongs to the start time.
                cal.timeInMillis = begin
                append("every-week").append("-")
                // Calendar counts SUNDAY=1 to SATURDAY=7, and (d+7)%8 shifts this to Sunday 0
                // through Saturday 6; Wednesday is 4, and 11%8 gives 3.
                append((cal.get(Calendar.DAY_OF_WEEK) + 7) % 8).append(",")
                append(OnOffs.OnOff.formatTime(begin, cal))
                append("~")
                append(OnOffs.OnOff.formatTime(end, cal))
                
                append("}")
            }
            
            3 -> buildString {
                append("{")
                append(powerOn).append(",")
                
                cal.timeInMillis = begin
                append("every-month").append("-")
                // DAY_OF_MONTH starts at 1, so a schedule starting on the 15th prints
                // every-month-15.
                append(cal.get(Calendar.DAY_OF_MONTH)).append(",")
                append(OnOffs.OnOff.formatTime(begin, cal))
                append("~")
                append(OnOffs.OnOff.formatTime(end, cal))
                
                append("}")
            }
            
            4 -> buildString {
                append("{")
                append(powerOn).append(",")
                
                val month = OnOffs.OnOff.formatDate(begin, cal)
                append("every-month").append("-")
                append(month).append(",")
                append(OnOffs.OnOff.formatTime(begin, cal))
                append("~")
                append(OnOffs.OnOff.formatTime(end, cal))
                
                append("}")
            }
            
            5 -> buildString {
                append("{")
                append(powerOn).append(",")
                append("fixed").append(",")
                // Mode 5 prints the full date and time for both ends instead of only the time of
                // day.
                append(OnOffs.OnOff.formatDateTime(begin, cal))
                append("~")
                append(OnOffs.OnOff.formatDateTime(end, cal))
                append("}")
            }
        
            
            else -> "{$powerOn,unknown,$begin~$end}"
        }
    }
}
