/*
 * Answers the shell "stack" command by dumping, under exactly one mode word, JVM thread traces,
 * the attached MessageLoops, a native runtime dump or a method trace, and sends the text to the
 * LogSender. The "loop" mode copies the loop set under its lock before dumping each loop. The
 * "trace" mode must acquire a DebugCmd from the shared pool first and releases it in a finally
 * block once tracing ends or fails.
 */
package app.shell

import app.console.DebugCmd
import app.job.MessageLoop
import app.util.joinToText
import app.pkg2.AppUtils
import com.dorsazo.module.shell.CmdInfo
import java.util.ArrayList

class StackCommand(info: CmdInfo, loop: MessageLoop) : BaseCommand(info, loop) {
    companion object {
        @JvmField
        val info = CmdInfo("stack", "Show current process stack", arrayOf(
            "stack <jvm/loop/full/trace>",
            "jvm: show jvm stack by Thread.getAllStackTraces()",
            "loop: show MessageLoop stack info",
            "full [-t timeout] [-i interval]: show full thread stack by art::Runtime::DumpForSigQuit",
            "-t: timeout in seconds, default 5s",
            "-i: interval in microseconds, default 0us use system default"
        ))
    }

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        // Any count other than one positional word, including zero, prints help instead of
        // guessing a mode.
        if (parser.positional.size != 1) {
            postHelp(context)
            return
        }
        when(parser.positional[0]) {
            "jvm" -> {
                val builder = StringBuilder()
                // The map is a snapshot taken at this call, so threads that start or end during
                // formatting are not reflected.
                val map = Thread.getAllStackTraces()
                builder.append("Total ${map.size} threads\n")
                for ((key, value) in map) {
                    builder.append("---- ${key.name}[${key.id}] ----\n")
                    for (s in value) {
                        builder.append("  ")
                        if (s.isNativeMethod) {
                            builder.append("native ")
                        }
                        builder.append(s.className).append(".").append(s.methodName).append(" ")
                        // Frames without a known source file, such as native ones, get no
                        // "(file:line)" suffix.
                        if (s.fileName != null) {
                            builder.append("(").append(s.fileName).append(":")
                                .append(s.lineNumber).append(")")
                        }
                        builder.append("\n")
                    }
                    builder.append("\n")
                }
                context.info(builder.toString())
            }
            "loop" -> {
                val sb = StringBuilder()
                // Copying the keys while holding the lock lets each dump run without holding
                // attachedLoops locked.
                val loops = synchronized(MessageLoop.attachedLoops) {
                    ArrayList(MessageLoop.attachedLoops.keys)
                }
                for (it in loops) {
                    (it as MessageLoop).dump(sb)
                    sb.append('\n')
                }
                context.info(sb.toString())
            }
            "full" -> {
                // Catching Throwable rather than Exception also reports linkage errors from the
                // native call instead of letting them escape.
                try {
                    val result = com.dorsazo.debug.ArtDump.nativeDumpForSigQuit()
                    context.info(result)
                } catch (e: Throwable) {
                    context.error("pull stack failed: ${e.message}")
                }
            }
            "trace" -> {
                val timeout = parser.getIntOption("-t", 10)
                val interval = parser.getIntOption("-i", 0)
                // The label joins the caller's tag with the raw command text.
                val args = "stack/${context.tag}: ${parser.rawParams.joinToText()}"
                val data = DebugCmd(args, 1)
                // acquire returns an error message, or null when the pool handed out the slot.
                val err = ShellDomain.getSharedPool().acquire(data)
                if (err != null) {
                    context.error(err)
                } else {
                    context.info("Starting trace, timeout: ${timeout}s, interval: ${interval}us...")
                    try {
                        // The timeout is given in seconds and converted here, so "-t 10" becomes
                        // 10000 ms.
                        val traceData = data.traceMethods(interval, timeout*1000L)
                        context.info("Trace finished: ${AppUtils.formatSize(traceData.size)}")
                        context.logWithData(null, traceData)
                    } catch (e: Throwable) {
                        context.error("Trace failed: ${e.message}")
                    } finally {
                        // Release runs only on the acquired path, whether tracing succeeded or
                        // threw.
                        ShellDomain.getSharedPool().release(data)
                    }
                }
            }
            else -> {
                context.error("Unknown stack type: ${parser.positional[0]}")
                return
            }
        }
    }
}
