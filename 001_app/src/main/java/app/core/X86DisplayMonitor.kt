/*
 * On hulu_x86_64 devices, schedules a reboot when checkDisplay reports a wrong display, and allows
 * at most 3 such reboots. init reads the persisted retry count on the key-value store's loop.
 * checkDisplay clears the stored count when the display string is empty and otherwise schedules a
 * reboot. reboot increments and persists the count before asking PowerManagerProxy to restart.
 */
package app.core

import adb.ValbeRenClient
import android.os.SystemClock
import android.os.SystemProperties
import app.binding.ParcelDecoder as LogUtil
import app.binding.BoundFunction
import adb.PowerManagerModule
import ipc.PowerManagerProxy
import app.job.FunctionArgTask
import app.job.ResultTask
import app.runtime.AppGlobals
import app.runtime.BaseModule
import dorsazo.client.KeyValueStore

//通过检测display数量, 在数量不对的时候重启x86机器。
class X86DisplayMonitor : BaseModule() {
    private val store = KeyValueStore.instance
    private var retryCount = 0
    override fun init() {
        val buildProduct = SystemProperties.get("ro.product.name")
        if (buildProduct != "hulu_x86_64") {
            return
        }
        val callback = BoundFunction(::didReadCount, null, null, 1)
        store.loop.post(ResultTask(FunctionArgTask(store::read, "display_retry_count"), callback))
    }

    private fun didReadCount(count: String?, error: Throwable?) {
        // A missing or non-numeric value counts as 0.
        retryCount = count?.toIntOrNull() ?: 0
    }

    fun checkDisplay(display: String, modes: String) {
        if (display.isEmpty()) {
            // The store is written only when the count is non-zero.
            if (retryCount != 0) {
                store.write("display_retry_count", "0")
            }
            return
        }
        val msg = "wrong display[$display] modes: $modes"
        LogUtil.verbose("x86DisplayMonitor") { msg }
        if (retryCount < 3) {
            val now = SystemClock.uptimeMillis()
            // Aims the reboot at roughly 120 s of uptime, e.g. at an uptime of 30,000 ms it waits
            // 90,000 ms; once uptime is past 120 s, the value is negative.
            val after = 120000L - now
            AppGlobals.getMainScope().postDelayed(FunctionArgTask(::reboot, display), after)
            return
        }
        LogUtil.verbose("x86DisplayMonitor") { "try max count[3], no retry more!" }
    }

    private fun reboot(display: String) {
        // The count is persisted before the reboot, so the limit of 3 still holds after the
        // restart.
        retryCount++
        store.write("display_retry_count", retryCount.toString())
        LogUtil.warning("x86DisplayMonitor") { "[force reboot]count: $retryCount, wrong display: $display" }
        (PowerManagerModule.getInstance().service as PowerManagerProxy?)?.reboot()
    }

    companion object {
        val instance by lazy {
            X86DisplayMonitor()
        }
    }
}
