/*
 * Passes system broadcasts to its OnOffManager in one of two modes. Mode 0 holds an "onoff" wake
 * lock from screen-off until screen-on while a schedule change is pending. Other modes reapply the
 * schedule and re-date records when the clock or time zone changes.
 */
package app.onoff

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.binding.ParcelDecoder as Logger
import app.core.WakeLockHolder

/**
 * mode 0 watches screen on/off, any other mode watches clock and time zone changes.
 */
class ScreenTimeReceiver(val owner: OnOffManager, val mode: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (mode) {
            0 -> {
                val action = intent?.action
                if (action != null) {
                    val msg = "action: $action"
                    if (Logger.isEnabled()) {
                        Logger.info("OnOff", null, msg, null)
                    }
                    if (action == "android.intent.action.SCREEN_OFF") {
                        // A nextChange above 0 means a change is pending; the lock is released on
                        // the next SCREEN_ON whatever the schedule.
                        if (owner.schedule.nextChange > 0L) {
                            WakeLockHolder.FACTORY.value.acquire("onoff")
                        }
                    } else if (action == "android.intent.action.SCREEN_ON") {
                        WakeLockHolder.FACTORY.value.release("onoff")
                    }
                }
            }
            else -> {
                val action = intent?.action
                if (!TextUtils.isEmpty(action) && (Intent.ACTION_TIME_CHANGED == action || Intent.ACTION_TIMEZONE_CHANGED == action)) {
                    val msg = "time changed - action:$action"
                    if (Logger.isEnabled()) {
                        Logger.debug("OnOff", null, msg, null)
                    }
                    // Reapplies first so the schedule uses the new time, then updateByTimeSync
                    // stores runtime info and fixes this boot's record.
                    owner.applyOnOff()
                    owner.updateByTimeSync()
                }
            }
        }
    }
}
