package cmds

import android.net.Uri
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender

/** "query <uri> [-p cols] [-w where] [-s sort] [-n max]" prints rows of a content provider. */
class QueryCmd : BaseCommand("query", "Query a content provider",
    "query <uri> [-p col1,col2] [-w where] [-s sort] [-n max]",
    "-p: columns, default all", "-w: selection", "-s: sort order", "-n: max rows, default 100") {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        if (parser.positional.isEmpty()) {
            postHelp(context)
            return
        }
        val uri = Uri.parse(parser.positional[0])
        val projection = parser.getOption("-p", null)?.split(',')?.toTypedArray()
        val where = parser.getOption("-w", null)
        val sort = parser.getOption("-s", null)
        val max = parser.getIntOption("-n", 100)
        val cursor = AppGlobals.appContext.contentResolver.query(uri, projection, where, null, sort)
        if (cursor == null) {
            context.error("No provider for $uri")
            return
        }
        cursor.use { c ->
            val sb = StringBuilder("${c.count} row(s): ").append(c.columnNames.joinToString("|")).append('\n')
            var n = 0
            while (n < max && c.moveToNext()) {
                for (i in 0 until c.columnCount) {
                    if (i > 0) sb.append('|')
                    sb.append(if (c.getType(i) == android.database.Cursor.FIELD_TYPE_BLOB) "<blob>" else c.getString(i))
                }
                sb.append('\n')
                n++
            }
            context.info(sb.toString())
        }
    }
}
