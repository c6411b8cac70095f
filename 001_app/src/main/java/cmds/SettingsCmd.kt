package cmds

import adb.SettingsModule
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo

/**
 * "settings get|put|delete <system|secure|global> <key> [value]", done by the ValbeRen settings
 * module, which holds the rights to read hidden keys and write secure and global ones (the
 * server does not). A delete writes null.
 */
class SettingsCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val a = parser.positional
        if (a.size < 3) {
            postHelp(context)
            return
        }
        val (op, table, key) = Triple(a[0], a[1], a[2])
        val type = when (table) {
            "system" -> 1
            "secure" -> 2
            "global" -> 3
            else -> return postHelp(context)
        }
        val settings = SettingsModule.getInstance()
        when (op) {
            "get" -> context.info("$table/$key = ${settings.getSetting(type, key)}")
            "put" -> {
                if (a.size < 4) return postHelp(context)
                if (settings.putSetting(type, key, a[3])) context.info("$table/$key <- ${a[3]}")
                else context.error("put $table/$key failed")
            }
            "delete" -> {
                if (settings.putSetting(type, key, null)) context.info("$table/$key deleted")
                else context.error("delete $table/$key failed")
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
