/*
 * Sets the hardware wake time on two listed models by calling, through reflection, a timer API
 * loaded from another installed package's code. The first setNextBootTime call loads the classes
 * and the timer singleton. Each call then converts the UTC time into an RTC time object and passes
 * it to the set method. nextBootTime changes only after the reflective call succeeds; any failure
 * is printed and swallowed, and the previous value is kept.
 */
package app.onoff

import android.content.Context
import android.os.Build
import app.runtime.AppGlobals
import java.lang.reflect.Method
import java.util.Calendar
import java.util.TimeZone

class TvApiOnOff : BaseOnOff("358") {
    private lateinit var mClassRtcTime: Class<*>
    private val utcCalendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    private var nextBootTime: Long = 0
    private lateinit var mMethodSet: Method
    private lateinit var mInstanceTm: Any

    override fun getDescription(): String? {
        return "model in " + supportedModels.contentToString()
    }

    override fun isSupported(): Boolean {
        return supportedModels.contains(Build.MODEL)
    }

    override fun getNextBootTime(): Long {
        return nextBootTime
    }

    override fun setNextBootTime(utcTime: Long) {
        try {
            initReflection()
            val timeObj = buildRtcTime(utcTime)
            mMethodSet.invoke(mInstanceTm, timeObj)
            nextBootTime = utcTime
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun initReflection() {
        // mMethodSet is assigned last, so its being set is taken to mean the reflection setup already ran.
        if (this::mMethodSet.isInitialized) {
            return
        }
        // CONTEXT_INCLUDE_CODE gives the returned context a class loader that can load that
        // package's classes, which the loadClass calls below depend on.
        val context = AppGlobals.getAppContext()
            .createPackageContext("com.example.mstar.onoff", Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
        val loader = context.classLoader
        val timerClass = loader.loadClass("com.mstar.android.tvapi.common.TimerManager")
        mClassRtcTime = loader.loadClass("com.mstar.android.tvapi.common.vo.RTCStandardTime")
        val getInstance = timerClass.getDeclaredMethod("getInstance")
        getInstance.isAccessible = true
        // getInstance is static, so it is invoked with a null receiver.
        mInstanceTm = getInstance.invoke(null)
        mMethodSet = timerClass.getDeclaredMethod("SetRtc8563WarmingStartUpTime", mClassRtcTime)
    }

    private fun buildRtcTime(utcTime: Long): Any {
        // Reusing the UTC calendar means every field is a UTC value, and month stays zero-based as
        // Calendar returns it.
        val cal = utcCalendar
        cal.setTimeInMillis(utcTime)
        // newInstance needs an accessible no-argument constructor; fields are then set by name,
        // and a missing name throws into setNextBootTime's catch.
        val rtcObj = mClassRtcTime.newInstance()
        mClassRtcTime.getField("year").setInt(rtcObj, cal.get(Calendar.YEAR))
        mClassRtcTime.getField("month").setInt(rtcObj, cal.get(Calendar.MONTH))
        mClassRtcTime.getField("monthDay").setInt(rtcObj, cal.get(Calendar.DATE))
        mClassRtcTime.getField("hour").setInt(rtcObj, cal.get(Calendar.HOUR_OF_DAY))
        mClassRtcTime.getField("minute").setInt(rtcObj, cal.get(Calendar.MINUTE))
        mClassRtcTime.getField("second").setInt(rtcObj, cal.get(Calendar.SECOND))
        mClassRtcTime.getField("weekDay").setInt(rtcObj, 0)
        mClassRtcTime.getField("repeatFlag").setInt(rtcObj, 0)
        return rtcObj
    }

    companion object {
        private val supportedModels = arrayOf("dorsazo-ms358-01", "dorsazo-ms358-bar-01")
    }
}
