package app.console

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import app.ipc.SystemEventReceiver
import app.shell.ipc.ShellCommandRunner
import app.shell.ipc.ShellHandler
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.module.shell.ShellData

/**
 * The console of `adb shell am broadcast -a sample.dev.cmd --es cmd "<line>"`: SystemEventReceiver
 * (kind 11) hands the parsed line to runner, and every reply is logged under the tag "shell-adb"
 * (`adb logcat -s shell-adb`). A refused line (unknown command, busy, ...) is logged as an error.
 */
class AdbConsole : ShellHandler {
    @JvmField
    val runner: ShellCommandRunner = object : ShellCommandRunner {
        override fun execute(console: ShellHandler, consoleId: String, domain: String, cmd: String, args: Array<String>?): String? {
            val refused = ConsoleRouter2.lazyInstance.value.execute(console, consoleId, domain, cmd, args)
            if (refused != null) console.handleModule(consoleId, "router", true, refused, null)
            return refused
        }
    }

    override fun getInfo(): String = "AdbConsole"

    override fun handleModule(id: String, type: String, detached: Boolean, tmpdir: String?, initData: ShellData?) {
        val text = (tmpdir ?: "") + (if (initData != null) " [file ${initData.name}, ${initData.size} bytes]" else "")
        if (detached) Log.e(TAG, "[$type] $text") else Log.i(TAG, "[$type] $text")
    }

    override fun handleCommand(runner: ShellCommandRunner, command: String, info: CmdInfo?) {
    }

    override fun onClosed(runner: ShellCommandRunner, domain: String, reason: String?) {
    }

    companion object {
        const val TAG = "shell-adb"
        const val ACTION = "sample.dev.cmd"

        @JvmField
        val instance = AdbConsole()

        /** Listens for the adb broadcast; call once, from the main process. */
        @JvmStatic
        fun register(context: Context) {
            val receiver = SystemEventReceiver(11, instance)
            val filter = IntentFilter(ACTION)
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
        }
    }
}
