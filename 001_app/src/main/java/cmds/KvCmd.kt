package cmds

import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo
import dorsazo.client.KeyValueStore

/** "kv get <key>" / "kv put <key> <value>" on the server's key-value store. */
class KvCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val a = parser.positional
        val store = KeyValueStore.instance
        when {
            a.size == 2 && a[0] == "get" -> context.info("${a[1]} = ${store.get(a[1])}")
            a.size == 3 && a[0] == "put" -> {
                store.put(a[1], a[2])
                context.info("${a[1]} <- ${a[2]}")
            }
            else -> postHelp(context)
        }
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("kv", "Read or write the key-value store", "kv <get/put> <key> [value]",
            "get key: show the value", "put key value: set the value")
    }
}
