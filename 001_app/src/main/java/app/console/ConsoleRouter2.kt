package app.console

import app.command.CommandRegistry
import app.shell.ipc.ShellCommandRunner
import app.shell.ipc.ShellHandler
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.module.shell.ShellData

/**
 * Takes a typed line from any console (adb broadcast, IM, LAN peer, remote app), finds the domain
 * that holds the command and runs it there; replies go back to the console under its id. Domains
 * of remote apps (registered through the "shell" module) are run through their runner.
 */
class ConsoleRouter2 : ShellCommandRunner {
    private val consoles = HashMap<String, ShellHandler>()
    private val remoteDomains = HashMap<String, ShellCommandRunner>()

    /** What remote apps talk to: their replies, their commands and their going away. */
    @JvmField
    val execSink: ShellHandler = object : ShellHandler {
        override fun getInfo(): String = "ConsoleRouter2"

        override fun handleModule(id: String, type: String, detached: Boolean, tmpdir: String?, initData: ShellData?) {
            val console = synchronized(consoles) { consoles[id] }
            console?.handleModule(id, type, detached, tmpdir, initData)
        }

        override fun handleCommand(runner: ShellCommandRunner, command: String, info: CmdInfo?) {
            synchronized(remoteDomains) { remoteDomains[command] = runner }
            if (info != null) {
                CommandRegistry.group(command).addRemoteCmd(info)
            }
        }

        override fun onClosed(runner: ShellCommandRunner, domain: String, reason: String?) {
            synchronized(remoteDomains) {
                if (remoteDomains[domain] === runner) remoteDomains.remove(domain)
            }
            CommandRegistry.find(domain)?.clearRemoteCmds()
        }
    }

    /**
     * Runs cmd of domain for console. A null answer means the command started (its replies follow
     * through console); any other answer is the text to show instead.
     */
    override fun execute(console: ShellHandler, consoleId: String, domain: String, cmd: String, args: Array<String>?): String? {
        synchronized(consoles) { consoles[consoleId] = console }
        val local = CommandRegistry.find(domain)
        if (local != null && local.getCmd(cmd) != null) {
            return local.execute(console, consoleId, cmd, args)
        }
        val remote = synchronized(remoteDomains) { remoteDomains[domain] }
        if (remote != null) {
            val reply = remote.execute(console, consoleId, domain, cmd, args)
            if (reply != null) {
                console.handleModule(consoleId, "$domain/$cmd", false, reply, null)
            }
            return null
        }
        if (local != null) {
            return local.execute(console, consoleId, cmd, args)
        }
        return "Unknown domain: $domain, known: " + knownDomains().joinToString(", ")
    }

    /**
     * Runs one typed line: "[domain] cmd args..." or "domain:cmd args...". Without a known domain first, the command is
     * looked for in every domain, the server shell first.
     */
    fun runLine(console: ShellHandler, consoleId: String, line: String): String? {
        val parsed = parseCommandLine(line) ?: return "Empty command, type \"help\" for the command list"
        return execute(console, consoleId, parsed.name, parsed.extra, parsed.args)
    }

    /**
     * A typed line as domain (name), command (extra) and arguments, with the domain resolved as
     * runLine does; null for an empty line.
     */
    fun parseCommandLine(line: String): ParsedLine? {
        val tokens = splitLine(line)
        if (tokens.isEmpty()) return null
        val first = tokens[0]
        val known = knownDomains()
        val colon = first.indexOf(':')
        if (colon > 0 && first.substring(0, colon) in known) {
            return ParsedLine(first.substring(0, colon), first.substring(colon + 1), tokens.copyOfRange(1, tokens.size))
        }
        if (tokens.size > 1 && first in known) {
            return ParsedLine(first, tokens[1], tokens.copyOfRange(2, tokens.size))
        }
        return ParsedLine(domainOf(first), first, tokens.copyOfRange(1, tokens.size))
    }

    class ParsedLine(@JvmField val name: String, @JvmField val extra: String, @JvmField val args: Array<String>)

    /** The label of the first domain that holds cmd, the server shell when none does. */
    fun domainOf(cmd: String): String {
        val server = CommandRegistry.find("server") ?: CommandRegistry.group("default")
        if (server.getCmd(cmd) != null) return server.label
        for (d in CommandRegistry.all()) {
            if (d.getCmd(cmd) != null) return d.label
            if (d.remoteCmdList().any { it.cmd == cmd }) return d.label
        }
        return server.label
    }

    fun knownDomains(): List<String> {
        val names = LinkedHashSet<String>()
        for (d in CommandRegistry.all()) {
            names.add(d.label)
            names.add(d.name)
        }
        synchronized(remoteDomains) { names.addAll(remoteDomains.keys) }
        return ArrayList(names)
    }

    /** Takes a screenshot for the console, after a change that shows on screen. */
    fun runScreenshot(consoleId: String): String? {
        val console = synchronized(consoles) { consoles[consoleId] } ?: return "No console: $consoleId"
        return execute(console, consoleId, "dev", "screenshot", arrayOf())
    }

    companion object {
        @JvmField
        val lazyInstance: Lazy<ConsoleRouter2> = lazy { ConsoleRouter2() }

        @JvmField
        val scheduler: Lazy<ConsoleRouter2> = lazyInstance

        /**
         * Splits at blanks; text in single or double quotes stays one token, without the quotes.
         */
        @JvmStatic
        fun splitLine(line: String): Array<String> {
            val out = ArrayList<String>()
            val cur = StringBuilder()
            var quote = 0.toChar()
            var inToken = false
            for (c in line) {
                if (quote != 0.toChar()) {
                    if (c == quote) quote = 0.toChar() else cur.append(c)
                } else if (c == '"' || c == '\'') {
                    quote = c
                    inToken = true
                } else if (c.isWhitespace()) {
                    if (inToken) {
                        out.add(cur.toString())
                        cur.setLength(0)
                        inToken = false
                    }
                } else {
                    cur.append(c)
                    inToken = true
                }
            }
            if (inToken) out.add(cur.toString())
            return out.toTypedArray()
        }
    }
}
