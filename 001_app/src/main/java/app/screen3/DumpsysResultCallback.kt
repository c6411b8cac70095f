/*
 * Holds three untyped values whose meaning depends on the method used. onResult treats them as a
 * log sender, a ScreenManager and a Boolean flag. After a screen-state edit it either schedules a
 * screenshot run when the player app has no version, or announces a config change and clears that
 * app's data. parseDumpLine treats them instead as refs to a parse state, a window name and a
 * minimum age, updated one line at a time. An instance built for one use makes the other fail with
 * ClassCastException.
 */
package app.screen3

import android.content.pm.PackageManager

import adb.HomeResolver
import app.binding.ParcelDecoder
import app.callback.ResultCallback
import app.dispatch.DispatchUtils
import app.job.FunctionTask
import app.shell.LogSender
import app.runtime.AppGlobals
import java.io.Serializable
import kotlin.jvm.internal.Ref

class DumpsysResultCallback(val first: Any, val second: Any, val third: Serializable) : ResultCallback {
    override fun onResult(arg1: Any?, e: Throwable?) {
        val d = first as LogSender
        d.info("edit server screen state finish(e:${e})...")
        val packageManager: PackageManager = AppGlobals.appContext.packageManager
        val versionName = (second as ScreenManager).getAppVersion(packageManager, "com.dorsazo.player")

        // A null version is logged as not installed, so nothing is cleared and a screenshot run is
        // posted after 1500 ms instead.
        if (versionName == null) {
            d.info("Player not install, skip clear data.")
            AppGlobals.mainScope.postDelayed(FunctionTask(ConsoleIdSupplier(d, 0)), 1500L)
            return
        }
        val dispatcher = DispatchUtils.getConfigStore()
        // The reason carries the flag as text, e.g. true gives support-rotate-changed-true and
        // null gives support-rotate-changed-null.
        val reason = "support-rotate-changed-${third as Boolean?}"
        dispatcher.notifyChanged(reason, false)
        HomeResolver.getInstance().clearPackageData("com.dorsazo.player", ClearPlayerDataTask(d), ParcelDecoder.getUserId())
    }

    // Parses one line of window dumpsys output: finds the focused window name and the smallest event age
    @Suppress("UNCHECKED_CAST")
    fun parseDumpLine(line: String) {
        val a = first as Ref.ObjectRef<String>
        val b = second as Ref.ObjectRef<String>
        // The state moves from init to read-focus or straight to read-time. Nothing leaves
        // read-time, so every later line can only lower the age.
        when (a.element) {
            "init" -> {
                if (line.contains("FocusedWindows:")) {
                    a.element = "read-focus"
                    return
                } else if (line.contains("FocusedWindow:")) {
                    b.element = line.substringAfter("name='").substringBefore('\'')
                    a.element = "read-time"
                    return
                }
            }

            "read-time" -> {
                if (line.contains("age=")) {
                    val ageStr = line.substringAfter("age=").let {
                        val ageEndIndex = it.indexOf("ms")
                        if (ageEndIndex == -1) it else it.substring(0, ageEndIndex)
                    }
                    // E.g. age=12.5ms gives 12.5, which is stored as 12 if it is below the current
                    // minimum; text that does not parse ends the call.
                    val age: Float = ageStr.toFloatOrNull() ?: return
                    val c = third as Ref.LongRef
                    if (age < c.element) {
                        c.element = age.toLong()
                    }
                }
            }

            "read-focus" -> {
                if (line.contains("displayId=0")) {
                    b.element = line.substringAfter("name='").substringBefore('\'')
                    a.element = "read-time"
                    return
                }
            }
        }
    }
}
