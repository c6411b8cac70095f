/*
 * A shell command that prints the ethernet enable state kept by EthEnabler, or turns ethernet off
 * when given the single argument "disable". The report starts with lastRecord, then gives the
 * history count and each history record in list order, each with its formatted time.
 */
package app.core

import adb.EthernetModule
import app.job.MessageLoop
import app.media.TimeParser
import sorting.ActionBuilder
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.util6.ListUtils
import com.dorsazo.module.shell.CmdInfo

class EthEnableCmd(info: CmdInfo, thread: MessageLoop) : BaseCommand(info, thread) {

    override fun handleCmd(
        context: LogSender,
        args: ArgParser
    ) {
        val positional = args.positional
        // Any other argument list, including an empty one, falls through to the report.
        if (positional.size == 1 && positional?.get(0) == "disable") {
            // Disabling is refused unless the trust env holds a non-empty token.
            if (ActionBuilder.trustEnv().tokenInfo.isEmpty()) {
                context.error("Only trust env can disable eth")
                return
            }
            EthernetModule.getInstance().setEnabled(false)
            context.info("Finish set eth disable")
            return
        }
        val record = EthEnabler
        val sb = StringBuilder("Current state: ")
        appendRecord(sb, record.lastRecord)
        sb.append("History ").append(record.history.size).append(" records:").append("\n")
        for (line in ListUtils.toList(record.history)) {
            appendRecord(sb, line)
        }
        context.info(sb.toString())
    }

    companion object {
        private fun appendRecord(buffer: StringBuilder, record: EnableRecord) {
            buffer.append("enable: ").append(record.enable).append(", time: ")
                .append(TimeParser.formatTime(record.time)).append("\n")
            val info = record.info
            // Multi-line info is split, and each line is indented by two spaces under its record
            // header.
            if (info.isNotEmpty()) {
                for (line in info.split("\n")) {
                    buffer.append("  ").append(line).append("\n")
                }
            }
        }

        val INFO = CmdInfo(
            "eth-enable", "Show eth enable history", arrayOf("disable: disable eth for test")
        )
    }
}
