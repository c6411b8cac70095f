package app.shell

import app.im.ImManager
import app.shell.ipc.ShellCommandRunner
import app.shell.ipc.ShellHandler
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.module.shell.ShellData

/**
 * The console of one IM peer: replies to the lines it typed go back to it as IM messages. A file
 * can't go over IM, so only its name and size are sent.
 */
class ImConsole(@JvmField val jid: String) : ShellHandler {
    /** The console id the router knows this peer under. */
    @JvmField
    val consoleId = "im:$jid"

    override fun getInfo(): String = "ImConsole[$jid]"

    override fun handleModule(id: String, type: String, detached: Boolean, tmpdir: String?, initData: ShellData?) {
        onCommand(id, type, detached, tmpdir, initData)
    }

    override fun handleCommand(runner: ShellCommandRunner, command: String, info: CmdInfo?) {
    }

    override fun onClosed(runner: ShellCommandRunner, domain: String, reason: String?) {
    }

    fun onCommand(consoleId: String, sessionId: String, isError: Boolean, msg: String?, data: ShellData?) {
        val sb = StringBuilder()
        if (isError) sb.append("E: ")
        if (msg != null) sb.append(msg)
        if (data != null) sb.append(if (msg == null) "" else "\n").append("[file ").append(data.name)
            .append(", ").append(data.size).append(" bytes]")
        ImManager.instance.sendMsg(jid, sb.toString())
    }
}
