package app.console

import app.shell.ipc.ShellCallback
import app.shell.ipc.ShellCommandRunner
import app.shell.ipc.ShellHandler
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.module.shell.ShellData

/**
 * A remote app's domain as the shell runs it: commands go to the app's callback; replies come
 * back through the shell module, not through here.
 */
class RemoteDomainHandler(@JvmField val domain: String, @JvmField val callback: ShellCallback) : ShellHandler {
    override fun getInfo(): String = "RemoteDomain[$domain]"

    override fun handleModule(id: String, type: String, detached: Boolean, tmpdir: String?, initData: ShellData?) {
    }

    override fun handleCommand(runner: ShellCommandRunner, command: String, info: CmdInfo?) {
    }

    override fun onClosed(runner: ShellCommandRunner, domain: String, reason: String?) {
    }

    override fun onCommand(consoleId: String, cmd: String, args: Array<String>?): String? =
        callback.invokeCallback(consoleId, cmd, args)
}
