package app.console

import app.bridge.Validator
import app.command.CommandRegistry
import app.im.ImManager
import app.shell.ImConsole
import com.dorsazo.module.shell.ShellData

/**
 * Takes shell lines that arrive as IM messages: plain text (not JSON) whose first word is a shell
 * command, or "domain:cmd" of a known domain. Each peer gets its own console; other messages go on
 * to the other listeners.
 */
class ImConsoleHandler : Validator {
    private val consoles = HashMap<String, ImConsole>()

    /** Listens on the IM manager; must run on the main thread, like every IM listener change. */
    fun install() {
        ImManager.instance.addMessageListener(this)
    }

    override fun matches(from: String, msg: String): Boolean {
        val line = msg.trim()
        if (line.isEmpty() || line.startsWith("{") || line.startsWith("[")) return false
        val router = ConsoleRouter2.lazyInstance.value
        val first = line.substringBefore(' ')
        val isCmd = if (first.contains(':')) {
            first.substringBefore(':') in router.knownDomains()
        } else {
            CommandRegistry.all().any { it.getCmd(first) != null || it.remoteCmdList().any { c -> c.cmd == first } }
        }
        if (!isCmd) return false
        val console = synchronized(consoles) { consoles.getOrPut(from) { ImConsole(from) } }
        val refused = router.runLine(console, console.consoleId, line)
        if (refused != null) console.onCommand(console.consoleId, "router", true, refused, null)
        return true
    }

    /** A reply for the console consoleId ("im:<jid>"). */
    fun onCommand(consoleId: String, sessionId: String, isError: Boolean, msg: String?, data: ShellData?) {
        val jid = consoleId.removePrefix("im:")
        val console = synchronized(consoles) { consoles.getOrPut(jid) { ImConsole(jid) } }
        console.onCommand(consoleId, sessionId, isError, msg, data)
    }

    companion object {
        @JvmField
        val instance = ImConsoleHandler()
    }
}
