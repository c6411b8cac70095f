package app.shell

import android.os.SystemClock
import app.command.CommandRegistry
import app.lang.LazyValue
import app.shell.ipc.ShellHandler
import com.dorsazo.module.shell.CmdInfo
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * A named group of shell commands ("default", "dev", "earl", ...). ServerApp starts "default" as
 * "server" and "dev" as "dev" on the shell executor; other domains run on a shared pool. Commands
 * that remote apps register for a domain are kept here for help only; they run in the remote app.
 *
 * Long running actions (downloads, dns, traces, ...) of all domains share one pool of slots, so
 * one console can list and abort what another started.
 */
class ShellDomain(@JvmField val name: String) {
    private val commands = TreeMap<String, BaseCommand>()
    private val remoteCmds = TreeMap<String, CmdInfo>()
    private val history = ArrayDeque<String>()

    @JvmField
    val hooks = ArrayList<ShellHook>()

    /** The name the domain was started under, used to address it from a console. */
    @JvmField
    var label: String = name

    @JvmField
    var executor: Executor? = null

    fun addCmd(cmd: BaseCommand) {
        synchronized(commands) { commands[cmd.info.cmd] = cmd }
    }

    fun registerHandler(cmd: BaseCommand) = addCmd(cmd)

    fun addCommand(cmd: BaseCommand) = addCmd(cmd)

    fun submit(cmd: BaseCommand) = addCmd(cmd)

    fun setHandler(cmd: BaseCommand) = addCmd(cmd)

    fun post(cmd: BaseCommand) = addCmd(cmd)

    fun register(cmd: BaseCommand) = addCmd(cmd)

    fun run(cmd: BaseCommand) = addCmd(cmd)

    fun getCmd(cmd: String): BaseCommand? = synchronized(commands) { commands[cmd] }

    fun commandList(): List<BaseCommand> = synchronized(commands) { ArrayList(commands.values) }

    fun addRemoteCmd(info: CmdInfo) {
        synchronized(remoteCmds) { remoteCmds[info.cmd] = info }
    }

    fun clearRemoteCmds() {
        synchronized(remoteCmds) { remoteCmds.clear() }
    }

    fun remoteCmdList(): List<CmdInfo> = synchronized(remoteCmds) { ArrayList(remoteCmds.values) }

    fun historyList(): List<String> = synchronized(history) { ArrayList(history) }

    // region long running actions, shared by all domains
    fun tryStartAction(task: CancellableTask): String? = startAction(task)

    fun startTask(task: CancellableTask): String? = startAction(task)

    fun register(task: CancellableTask): String? = startAction(task)

    fun acquire(task: CancellableTask): String? = startAction(task)

    fun removeTask(task: CancellableTask) = endAction(task)

    fun remove(task: CancellableTask) = endAction(task)

    fun release(task: CancellableTask) = endAction(task)
    // endregion

    /**
     * A package or state event for the domain: remote commands of a domain are listed again by
     * their app after it restarts, so the old list is dropped.
     */
    fun switchConsole(event: Int) {
        clearRemoteCmds()
        addHistory("event $event")
    }

    private fun addHistory(line: String) {
        synchronized(history) {
            history.addLast(line)
            while (history.size > MAX_HISTORY) history.removeFirst()
        }
    }

    /**
     * Runs cmd with args for the console; the replies go to console under consoleId. Returns null
     * when the command was started, or the text to show when it can't be.
     */
    fun execute(console: ShellHandler, consoleId: String, cmd: String, args: Array<out String>?): String? {
        val argv = if (args == null) arrayOf() else Array(args.size) { args[it] }
        val handler = getCmd(cmd)
            ?: return "Unknown command: $cmd\n" + listCommands(StringBuilder()).toString()
        addHistory(String.format(Locale.US, "%tT %s: %s %s", System.currentTimeMillis(), consoleId, cmd,
            argv.joinToString(" ")))
        val hookList = synchronized(hooks) { ArrayList(hooks) }
        for (hook in hookList) {
            val refuse = hook.beforeRun(this, handler, argv)
            if (refuse != null) return refuse
        }
        handler.run(LogSender(cmd, consoleId, console), ArgParser(argv), executor ?: sharedExecutor)
        return null
    }

    /** "[label]" then one "  cmd: desc" line per command shown in help. */
    fun listCommands(sb: StringBuilder): StringBuilder {
        sb.append('[').append(label).append("]\n")
        for (c in commandList()) {
            if (!c.info.showInHelp) continue
            sb.append("  ").append(c.info.cmd)
            val l = c.label
            if (!l.isNullOrEmpty()) sb.append(" (").append(l).append(')')
            sb.append(": ").append(c.info.desc).append('\n')
        }
        for (c in remoteCmdList()) {
            if (!c.showInHelp) continue
            sb.append("  ").append(c.cmd).append(": ").append(c.desc).append('\n')
        }
        return sb
    }

    override fun toString(): String = "ShellDomain[$name/$label]"

    companion object {
        const val MAX_HISTORY = 50

        /** At most this many long actions run at once. */
        const val MAX_ACTIONS = 3

        @JvmField
        val REGISTRY = CommandRegistry

        /** The "default" domain, that ServerApp starts as "server". */
        @JvmField
        val sharedPool = LazyValue { CommandRegistry.group("default") }

        @JvmStatic
        fun getSharedPool(): ShellDomain = sharedPool.value as ShellDomain

        @JvmStatic
        val sharedLazy: ShellDomain
            get() = getSharedPool()

        @JvmStatic
        fun getOrCreateDomain(name: String): ShellDomain = CommandRegistry.group(name)

        @JvmStatic
        fun get(name: String): ShellDomain = CommandRegistry.group(name)

        /** Gives shell its console name and the executor its commands run on. */
        @JvmStatic
        fun start(shell: ShellDomain, name: String, executor: Executor) {
            shell.label = name
            shell.executor = executor
        }

        private val threadNum = AtomicInteger()

        /** Runs the commands of domains that were not started with their own executor. */
        @JvmField
        val sharedExecutor: Executor = Executors.newCachedThreadPool(ThreadFactory { r ->
            Thread(r, "shell-pool-" + threadNum.incrementAndGet())
        })

        private val actions = ArrayList<CancellableTask>()

        private fun startAction(task: CancellableTask): String? {
            synchronized(actions) {
                if (actions.contains(task)) return null
                if (actions.size >= MAX_ACTIONS) {
                    val out = StringBuilder()
                    out.append("Too many action running, you need abort or wait other finish:\n")
                    appendActionsLocked(out)
                    return out.toString()
                }
                actions.add(task)
                return null
            }
        }

        private fun endAction(task: CancellableTask) {
            synchronized(actions) { actions.remove(task) }
        }

        @JvmStatic
        fun actionList(): List<CancellableTask> = synchronized(actions) { ArrayList(actions) }

        @JvmStatic
        fun appendActions(out: StringBuilder) {
            synchronized(actions) { appendActionsLocked(out) }
        }

        private fun appendActionsLocked(out: StringBuilder) {
            val now = SystemClock.uptimeMillis()
            if (actions.isEmpty()) {
                out.append("  No action running")
                return
            }
            out.append(" num|   uptime   |info\n")
            for (i in actions.indices) {
                val a = actions[i]
                out.append(String.format(Locale.US, "  %02d|%s|%s\n", i, uptimeToString(now - a.startTime), a.taskName))
            }
        }

        /**
         * Aborts the action at index, or all of them for -1; aborts run outside the lock. Returns
         * how many were asked to stop.
         */
        @JvmStatic
        fun abortAction(index: Int, abortBy: String): Int {
            val list = actionList()
            val targets = if (index == -1) list else if (index >= 0 && index < list.size) listOf(list[index]) else emptyList()
            var n = 0
            for (a in targets) {
                try {
                    a.abort(abortBy)
                    n++
                } catch (e: AbortException) {
                    // already aborted by someone else
                }
            }
            return n
        }

        /** 3723004 ms gives "01:02:03.004". */
        @JvmStatic
        fun uptimeToString(ms: Long): String {
            val h = ms / 3600000L
            var rest = ms % 3600000L
            val m = rest / 60000L
            rest %= 60000L
            val s = rest / 1000L
            rest %= 1000L
            return String.format(Locale.US, "%02d:%02d:%02d.%03d", h, m, s, rest)
        }
    }
}
