package app.im

import app.common.CommonUtils
import app.job.FunctionTask
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.util4.Helpers
import java.util.Calendar
import java.util.LinkedList

class ImCommand : BaseCommand(
    "im", "Show im history",
    "im <history/setGap/serverIdx>",
    "history [-c count]: count of history messages, default:5",
    "setGap [second]: set im ping gap for test, empty will reset ping gap",
    "serverIdx [idx]: pick server at idx as new login server, this will make im relogin",
) {

    val history = LinkedList<ImMessage>()
    val calendar: Calendar = Calendar.getInstance()

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val args = parser.positional
        if (args.isEmpty()) {
            val config = Helpers.imManager()
            context.info("IM status: ${CommonUtils.stateToString(config.state)}" +
                    "\ngap: ${config.pingInterval}ms" +
                    "\nserver: ${config.activeServer}" +
                    "\nloginInfo: ${config.loginInfo}\n")
            return
        }
        when (args[0]) {
            "history" -> {
                var count = 5
                parser.getIntOption("-c", 5).also {
                    if (it > 0) {
                        count = it
                    }
                }
                val result = StringBuilder().append("last ").append(count).append(" im messages:\n")
                synchronized(this) {
                    val it = history.iterator()
                    while (it.hasNext() && count > 0) {
                        count--
                        val msg = it.next()
                        result.append(Helpers.formatTimestamp(msg.timestamp, calendar))
                            .append(" - ").append(msg.from).append(" - ").append(msg.message).append('\n')
                    }
                }
                context.info(result.toString())
            }
            "setGap" -> {
                val config = Helpers.imManager()
                if (args.size == 1) {
                    config.pingInterval = ImManager.computePingInterval()
                    context.info("IM ping gap reset: ${config.pingInterval}")
                    return
                }
                var gap = args[1].toLongOrNull()?.times(1000) ?: ImManager.computePingInterval()
                if (gap !in 30000..1800000) {
                    context.error("Unsupported ping gap[${gap / 1000}], support range: [30, 1800]")
                    return
                }
                config.pingInterval = gap
                AppGlobals.getMainScope().post(FunctionTask(config::schedulePing))
                context.info("IM ping gap set to ${gap / 1000}")
            }
            "serverIdx" -> {
                if (args.size < 2) {
                    postHelp(context)
                    return
                }
                val idx = args[1].toIntOrNull()
                if (idx == null) {
                    context.error("Unknown idx: ${args[1]}")
                    return
                }
                val config = Helpers.imManager()
                val count = config.loginInfo?.server?.size ?: 0
                if (idx >= count) {
                    context.error("idx out of range[$count]")
                    return
                }
                val newServer = config.loginInfo?.server?.get(idx)
                if (config.serverIndex == idx) {
                    context.error("Same server idx[$idx]: $newServer")
                    return
                }
                context.info("pick server at idx[$idx]: $newServer, relogin...")
                config.serverIndex = idx
                config.reconnect()
            }
            else -> context.error("Unknown cmd: ${args[0]}")
        }
    }
}
