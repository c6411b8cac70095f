package monitor

import android.content.Intent
import android.content.IntentFilter
import app.ipc.SystemEventReceiver
import app.job.DispatchTask
import app.runtime.AppGlobals

/**
 * The long-time screen-off monitor. SystemEventReceiver kind 9 feeds it SCREEN_ON / SCREEN_OFF
 * (state 1 / 2) and the "example.dev.mockLongTime" test action, which stores a screen-off to be
 * replayed after the next start; DispatchTask kind 2 replays that stored screen-off unless the
 * screen is already off.
 */
class LongTimeMonitor {
    /** 0 unknown, 1 screen on, 2 screen off. */
    var state: Int = 0
        set(value) {
            field = value
            screenOff = value == 2
        }

    @JvmField
    var screenOff: Boolean = false

    /** While locked the saved screen-off flag is left as it is. */
    @JvmField
    var locked: Boolean = false

    @JvmField
    var screenOffSaved: Boolean = false

    private var receiver: SystemEventReceiver? = null

    fun start() {
        if (receiver != null) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction("example.dev.mockLongTime")
        }
        val r = SystemEventReceiver(9, this)
        receiver = r
        AppGlobals.getAppContext().registerReceiver(r, filter)
        AppGlobals.getMainScope().post(DispatchTask(2, this))
    }
}
