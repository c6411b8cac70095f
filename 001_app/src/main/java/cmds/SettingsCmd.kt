package cmds

import android.provider.Settings
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo

/** "settings get|put|delete <system|secure|global> <key> [value]" on android.provider.Settings. */
class SettingsCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val a = parser.positional
        if (a.size < 3) {
            postHelp(context)
            return
        }
        val resolver = AppGlobals.appContext.contentResolver
        val (op, table, key) = Triple(a[0], a[1], a[2])
        when (op) {
            "get" -> {
                val v = when (table) {
                    "system" -> Settings.System.getString(resolver, key)
                    "secure" -> Settings.Secure.getString(resolver, key)
                    "global" -> Settings.Global.getString(resolver, key)
                    else -> return postHelp(context)
                }
                context.info("$table/$key = $v")
            }
            "put" -> {
                if (a.size < 4) return postHelp(context)
                val ok = when (table) {
                    "system" -> Settings.System.putString(resolver, key, a[3])
                    "secure" -> Settings.Secure.putString(resolver, key, a[3])
                    "global" -> Settings.Global.putString(resolver, key, a[3])
                    else -> return postHelp(context)
                }
                if (ok) context.info("$table/$key <- ${a[3]}") else context.error("put $table/$key failed")
            }
            "delete" -> {
                val uri = when (table) {
                    "system" -> Settings.System.CONTENT_URI
                    "secure" -> Settings.Secure.CONTENT_URI
                    "global" -> Settings.Global.CONTENT_URI
                    else -> return postHelp(context)
                }
                val n = resolver.delete(uri, "name=?", arrayOf(key))
                context.info("delete $table/$key: $n row(s)")
            }
            else -> postHelp(context)
        }
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("settings", "Read or change android settings",
            "settings <get/put/delete> <system/secure/global> <key> [value]",
            "get: show the value", "put: set the value", "delete: remove the key")
    }
}
