package app.dispatch

import app.media.TimeParser
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.dispatch.DispatchConfigStore as BaseService

/**
 * Shell command that prints the dispatch version info of every screen.
 */
class VersionCommand(
    private val server: BaseService,
    args: Array<String>,
) : BaseCommand("version", "Check current api version info", args) {

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        // Prints one block per screen entry. The delayDispatch value is repeated in each header.
        val buffer = buildString {
            for (e in server.dispatchVersions) {
                append(buildString {
                    append("version info[")
                    append(e.screenId)
                    append("], delay dispatch[")
                    append(server.delayDispatch)
                    appendLine("]:")
                    for (e2 in e.versions) {
                        append(e2.name)
                        append(" -> ")
                        append(e2.version)
                        append("(")
                        // The version is treated as seconds and multiplied by 1000 for the
                        // formatter, so a version of 1 is formatted as 1000 ms.
                        append(TimeParser.formatTime(e2.version * 1000))
                        append(")")
                        appendLine()
                    }
                })
            }
        }
        context.info(buffer)
    }
}
