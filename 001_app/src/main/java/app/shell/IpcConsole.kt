package app.shell

import android.os.RemoteException
import app.shell.ipc.ShellCommandRunner
import app.shell.ipc.ShellHandler
import app.shell.ipc.ShellModule
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.module.shell.ShellData

/**
 * The app side of a domain served over IPC: lines for the domain host.id come in through the
 * callback stub and are run by shellListener; the replies go back out through module.
 */
class IpcConsole(@JvmField val host: Host, @JvmField val module: ShellModule?) : ShellHandler {
    class Host(@JvmField val id: String)

    @JvmField
    var shellListener: ShellCommandRunner? = null

    override fun getInfo(): String = "IpcConsole[${host.id}]"

    override fun handleModule(id: String, type: String, detached: Boolean, tmpdir: String?, initData: ShellData?) {
        try {
            module?.startModule(id, type, detached, tmpdir, initData)
        } catch (e: RemoteException) {
            // the other side is gone; its death is handled where it was registered
        }
    }

    override fun handleCommand(runner: ShellCommandRunner, command: String, info: CmdInfo?) {
        module?.sendCommand(command, info)
    }

    override fun onClosed(runner: ShellCommandRunner, domain: String, reason: String?) {
        if (shellListener === runner) shellListener = null
    }
}
