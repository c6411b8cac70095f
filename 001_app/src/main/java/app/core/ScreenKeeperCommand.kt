/*
 * Shell command screen-keeper, which inspects and drives ScreenOnKeeper. With no arguments it
 * prints whether the screen is on, whether keeping is stopped and why, and every stored off
 * record. collect sends one record's log file. keepOn toggles the keeper, using the console id as
 * the reason and persisting the choice. testOff puts the device to sleep.
 */
package app.core

import adb.PowerManagerModule as PowerModule
import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import app.runtime.AppGlobals
import app.pkg2.AppUtils
import app.media.TimeParser
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.module.shell.ShellData
import java.io.File
import java.util.ArrayList
import app.shell.BaseCommand
import app.shell.ArgParser
import app.shell.LogSender

class ScreenKeeperCommand : BaseCommand(CMD_INFO, AppGlobals.getMainScope()) {
    private val keeper = ScreenOnKeeper.instance

    override fun handleCmd(device: LogSender, cmd: ArgParser) {
        val c = cmd.args
        if (c.isEmpty()) {
            val his = keeper.history
            // stopReason is empty while keeping is active; any text is the reason it was stopped.
            device.info("Current status: ${
                run {
                    val pmgr = AppGlobals.getAppContext().getSystemService(Context.POWER_SERVICE) as PowerManager
                    if (pmgr.isScreenOn) "on" else "off"
                }
            }\n" +
                    "Stop status[${if (keeper.stopReason.isEmpty()) "start" else "stoped"}]: ${keeper.stopReason}\n" +
                    formatRecords(his)
            )
            return
        }

        when (c[0]) {
            "collect" -> {
                if (c.size != 2) {
                    postHelp(device)
                    return
                }
                val idx: Int
                try {
                    idx = c[1].toInt()
                } catch (e: NumberFormatException) {
                    device.error("Invalid index: ${c[1]}")
                    return
                }
                val his = ScreenOnKeeper.instance.history
                // The index is zero-based into history, which runs oldest first and holds at most
                // 10 records, e.g. with 10 records only 0 to 9 are accepted.
                if (idx < 0 || idx >= his.size) {
                    device.error("Invalid index: $idx, you can pick from follow records:")
                    device.info(formatRecords(his))
                    return
                }
                val logFile = his[idx].logFile
                // logFile is a bare name resolved under the app's files dir, the same place
                // ScreenOnKeeper names its zip.
                val f = File(AppGlobals.getAppContext().filesDir, logFile)
                device.logWithData("collect $logFile: ", ShellData(f))
            }
            "keepOn" -> {
                if (c.size < 2) {
                    postHelp(device)
                    return
                }
                // Anything other than exactly true, such as True or 1, disables keeping.
                val seton = c[1] == "true"

                val fromSh = device.consoleId
                // When disabling, the console id becomes the keeper's stopReason; passing true
                // persists the new value.
                keeper.setKeepOn(fromSh, seton, true)
                device.info("keep screen on ${if (seton) "enabled" else "disabled"}")
            }
            "testOff" -> {
                // goToSleep receives the current uptime as its event time.
                PowerModule.getInstance().goToSleep(SystemClock.uptimeMillis())
            }
            else -> {
                if (c.size != 2) {
                    postHelp(device)
                }
            }
        }
    }
    companion object {
        /**
         * Each record becomes an indented line with the formatted time and info, plus a second
         * line with the file name and size when its log file exists.
         */
        private fun formatRecords(his: ArrayList<OffRecord>): String {
            val sb = StringBuilder()
            sb.append("Total ${his.size} records:\n")
            his.forEach {
                sb.append("  ").append(TimeParser.formatTime(it.time)).append(" ").append(it.info)
                val f = File(AppGlobals.getAppContext().filesDir, it.logFile)
                if (f.exists()) {
                    sb.append("\n   ").append(f.name)
                    sb.append(" ").append(AppUtils.formatSize(f.length()))
                }
                sb.append("\n")
            }
            return sb.toString()
        }
        /**
         * The first help line lists the subcommands; the others describe each one.
         */
        val CMD_INFO = CmdInfo("screen-keeper", "Show screen off history", arrayOf(
            "collect/keepOn/testOff",
            "collect <idx>: collect log of idx",
            "keepOn <true/false>: start keep screen on or not",
            "testOff: fire a gotoSleep to check keep on works"
        ))
    }
}
