package app.shell

import app.job.DispatchTask
import app.job.MessageLoop
import com.dorsazo.module.shell.CmdInfo

/**
 * One shell command: its name, description and usage lines (info) and the loop it runs on. A null
 * loop runs it on the executor of the domain it was typed in.
 *
 * The name/description/usage form is taken two ways: as separate usage strings (the first one named
 * usage), or as one array of them (then the loop may follow).
 */
abstract class BaseCommand(@JvmField val info: CmdInfo, @JvmField val loop: MessageLoop?) {

    constructor(cmd: String, desc: String, usage: String, vararg helps: String) :
        this(CmdInfo(cmd, desc, usage, *helps), null)

    constructor(cmd: String, desc: String, helps: Array<out String>, loop: MessageLoop? = null) :
        this(CmdInfo(cmd, desc, helps, true), loop)

    /** Free text shown beside the name in help; empty shows nothing. */
    @JvmField
    var label: String? = null

    abstract fun handleCmd(context: LogSender, parser: ArgParser)

    /** "name: desc", then one line per usage string. */
    open fun getHelp(): String {
        val sb = StringBuilder()
        sb.append(info.cmd).append(": ")
        if (info.desc.isEmpty()) sb.append("<NO DESC>") else sb.append(info.desc)
        for (h in info.helps) {
            sb.append('\n').append(h)
        }
        return sb.toString()
    }

    fun postHelp(context: LogSender) {
        context.info(getHelp())
    }

    /**
     * "--help" as the only token shows the usage; anything else reaches handleCmd. A throw becomes
     * an error reply, so it never reaches the thread that runs the command.
     */
    fun handleCmdInner(context: LogSender, parser: ArgParser) {
        try {
            if (parser.flags.contains("--help") && parser.rawParams.size == 1) {
                postHelp(context)
                return
            }
            handleCmd(context, parser)
        } catch (e: Throwable) {
            if (e is AbortException) {
                context.error("Abort by ${e.reason}")
            } else {
                context.error("Command failed: $e")
            }
        }
    }

    /**
     * True for quick commands that must not wait behind a running one (help, list, exit): they
     * run at once on the console's thread.
     */
    open val runsInline: Boolean
        get() = false

    /** Runs the command at once when runsInline, on its own loop when it has one, else through executor. */
    fun run(context: LogSender, parser: ArgParser, executor: java.util.concurrent.Executor) {
        if (runsInline) {
            handleCmdInner(context, parser)
            return
        }
        val job = Runnable { handleCmdInner(context, parser) }
        val l = loop
        if (l != null) {
            l.post(DispatchTask(3, job))
        } else {
            executor.execute(job)
        }
    }

    override fun toString(): String = "Cmd[${info.cmd}]"
}
