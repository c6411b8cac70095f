package app.console

import app.shell.ipc.ShellCommandRunner
import app.shell.ipc.ShellHandler
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.module.shell.ShellData

/**
 * A console for callers that want the answer of one line as text: run() types the line and waits
 * until the command has been quiet for quietMs (or at most maxMs), then gives every reply so far.
 * Error replies start with "E: ", attached files are named. Replies that come when no run() waits
 * go to after, when set.
 */
class BlockingConsole(
    @JvmField val consoleId: String,
    private val quietMs: Long = 1_000L,
    private val maxMs: Long = 60_000L,
) : ShellHandler {
    private val lock = Object()
    private val out = StringBuilder()
    private var lastReply = 0L
    private var replies = 0
    private var waiting = false

    @JvmField
    var after: ShellHandler? = null

    override fun getInfo(): String = "BlockingConsole[$consoleId]"

    override fun handleModule(id: String, type: String, detached: Boolean, tmpdir: String?, initData: ShellData?) {
        onCommand(id, type, detached, tmpdir, initData)
    }

    override fun handleCommand(runner: ShellCommandRunner, command: String, info: CmdInfo?) {
        // Consoles don't hold commands.
    }

    override fun onClosed(runner: ShellCommandRunner, domain: String, reason: String?) {
    }

    /** One reply of a command typed here. */
    fun onCommand(consoleId: String, sessionId: String, isError: Boolean, msg: String?, data: ShellData?) {
        val late = synchronized(lock) { if (waiting) null else after }
        if (late != null) {
            late.handleModule(consoleId, sessionId, isError, msg, data)
            return
        }
        synchronized(lock) {
            if (out.isNotEmpty()) out.append('\n')
            if (isError) out.append("E: ")
            if (msg != null) out.append(msg)
            if (data != null) out.append(if (msg == null) "" else " ").append("[file ").append(data.name)
                .append(", ").append(data.size).append(" bytes]")
            replies++
            lastReply = System.currentTimeMillis()
            lock.notifyAll()
        }
    }

    /** Types line in the router and returns what came back. */
    fun run(line: String): String {
        synchronized(lock) { waiting = true }
        val refused = ConsoleRouter2.lazyInstance.value.runLine(this, consoleId, line)
        if (refused != null) {
            synchronized(lock) { waiting = false }
            return "E: $refused"
        }
        val start = System.currentTimeMillis()
        synchronized(lock) {
            while (true) {
                val now = System.currentTimeMillis()
                if (now - start >= maxMs) break
                if (replies > 0 && now - lastReply >= quietMs) break
                val wait = if (replies == 0) maxMs - (now - start) else quietMs - (now - lastReply)
                lock.wait(maxOf(1L, minOf(wait, maxMs - (now - start))))
            }
            val text = out.toString()
            out.setLength(0)
            replies = 0
            waiting = false
            return text
        }
    }
}
