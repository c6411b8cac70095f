/*
 * Implements a shell command that shows the server's recovery records and sends recovery log files
 * back through the shell. handleCmd first gets the service from RecoveryServiceClient and then
 * lists the records. With no positional arguments it prints the list through formatRecords.
 * "collect log" sends the current recovery log descriptor, and "collect <idx>" packs the chosen
 * record and sends the packed descriptor. Any other argument shape prints help, and a failure at
 * any step is reported through context.error and ends the command.
 */
package app.core

import app.recovery.RecoveryServiceClient
import app.recovery2.RecoveryInterface
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.media.TimeParser
import app.pkg2.AppUtils
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.module.shell.ShellData
import com.dorsazo.recovery.RecoveryRecord
import java.io.IOException

class RecoveryCommand : BaseCommand(info, null) {

    private val recoveryConnector = RecoveryServiceClient()

    override fun handleCmd(context: LogSender, args: ArgParser) {
        val recoveryService = try {
            // Catching Throwable also covers a failed cast, so a wrong service type is reported
            // like a connection error.
            recoveryConnector.getRecoveryService() as RecoveryInterface
        } catch (e: Throwable) {
            context.error("${e.message}")
            return
        }
        // records may be null when listFiles returns null; the list then prints "No recovery
        // history" and every collect index is rejected.
        val records = try {
            // The recovery app answers listFiles with its RecoveryRecords.
            recoveryService.listFiles()?.map { it as RecoveryRecord }
        } catch (e: IOException) {
            context.error("${e.message}")
            return
        }
        if (args.positional.isEmpty()) {
            context.info(formatRecords(records))
            return
        }
        val pos = args.positional
        // Only exactly two arguments starting with "collect" are handled; "collect" alone or
        // "collect 1 2" falls through to postHelp.
        if (pos.size == 2 && pos[0] == "collect") {
            if (pos[1] == "log") {
                val fd = try {
                    // The !! turns a null descriptor into an exception, which the catch reports as
                    // "Open log file failed".
                    recoveryService.collectFile()!!
                } catch (e: Throwable) {
                    context.error("Open log file failed: ${e.message}")
                    return
                }
                context.logWithData("Try to open recovery log file[${AppUtils.formatSize(fd.size)}]:", ShellData(fd.descriptor, fd.name, fd.size))
                return
            }
            // Any second argument other than "log" is read as an index, so "collect abc" reports
            // an invalid index.
            val idx = try {
                pos[1].toInt()
            } catch (e: NumberFormatException) {
                context.error("Invalid index: ${pos[1]}")
                return
            }
            // With 3 records the valid indexes are 0 to 2; "collect 3" or "collect -1" reports the
            // error and reprints the list to pick from.
            if (records == null || idx < 0 || idx >= records.size) {
                context.error("Invalid index: $idx, you can pick from follow records:")
                context.info(formatRecords(records))
                return
            }
            val ret = records[idx]
            val desc = "${TimeParser.format(ret.time)}, ${ret.reason} -> ${ret.method}:\n "
            val fd = try {
                recoveryService.packRecord(ret)!!
            } catch (e: Throwable) {
                context.error("${e.message}")
                return
            }
            context.logWithData(desc, ShellData(fd.descriptor, fd.name, fd.size))
        } else {
            postHelp(context)
        }
    }

    companion object {
        val info = CmdInfo("recovery", "Show server recovery history", arrayOf(
            "collect <idx>: collect idx record log files",
            "collect log: collect current recovery log file",
        ))

        private fun formatRecords(records: List<RecoveryRecord>?): String {
            return buildString {
                if (records != null) {
                    // Each line has the form " 0 <time>| reason -> method", and its index is the
                    // one "collect <idx>" expects.
                    append("Total ${records.size} records:\n")
                    records.forEachIndexed { index, r ->
                        append(" ").append(index).append(" ")
                        append(TimeParser.format(r.time))
                        append("| ")
                        append(r.reason)
                        append(" -> ")
                        append(r.method)
                        append("\n")
                    }
                } else {
                    append("No recovery history")
                }
            }
        }
    }
}
