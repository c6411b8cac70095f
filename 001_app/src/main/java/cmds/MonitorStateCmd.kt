package cmds

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import android.app.ActivityManager
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo

/**
 * "monitor-state" shows the device states the server's monitors watch: screen, power saving,
 * thermal status, battery and low memory.
 */
class MonitorStateCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val ctx = AppGlobals.appContext
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val sb = StringBuilder()
        sb.append("screen on: ").append(pm.isInteractive).append('\n')
        sb.append("power save: ").append(pm.isPowerSaveMode).append('\n')
        sb.append("thermal status: ").append(pm.currentThermalStatus).append('\n')
        sb.append("low memory: ").append(mi.lowMemory).append('\n')
        if (battery != null) {
            sb.append("battery: ").append(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1))
                .append('/').append(battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1))
                .append(", plugged ").append(battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0))
                .append(", temperature ").append(battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0)
        }
        context.info(sb.toString())
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("monitor-state", "Show the states the monitors watch", "monitor-state (no args)")
    }
}
