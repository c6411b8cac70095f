/*
 * A Binder for the shell callback interface that serves one transaction, invoking a callback with
 * a console id, a command and arguments. The result comes either from a remote ShellCallbackProxy
 * or from a local IpcConsole's shell listener, depending on mode.
 */
package app.openapi

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import app.shell.IpcConsole
import app.shell.ipc.ShellCallback
import openbridge.ipc.ShellCallbackProxy

// mode 0 forwards to a remote callback, mode 1 to a local console's shell listener.
class ShellCallbackStub: Binder, ShellCallback {
    /**
     * Any value other than 0 takes the console branch.
     */
    var mode: Int = 0
    var target: Any? = null

    constructor() {
        // Registering this descriptor lets local callers get this object back through
        // queryLocalInterface, and it is the token that onTransact enforces.
        super.attachInterface(this, "com.dorsazo.module.shell.IShellCallback")
    }

    constructor(remote: ShellCallbackProxy) : this() {
        this.mode = 0
        this.target = remote
    }

    constructor(console: IpcConsole) : this() {
        this.mode = 1
        this.target = console
    }

    override fun asBinder(): IBinder = this

    override fun invokeCallback(consoleId: String, cmd: String, args: Array<String>?): String? {
        when (this.mode) {
            0 -> {
                // A RemoteException from the remote side becomes a null result. Other exceptions
                // propagate.
                return try {
                    (this.target as ShellCallbackProxy).runShell(consoleId, cmd, args)
                } catch (e: RemoteException) {
                    null
                }
            }
            else -> {
                val console = this.target as IpcConsole
                val listener = console.shellListener
                // With no listener set, the call yields null.
                return if (listener != null) {
                    listener.execute(console, consoleId, console.host.id, cmd, args)
                } else {
                    null
                }
            }
        }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // This range runs from IBinder.FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION, so only
        // user calls must carry the interface token.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.dorsazo.module.shell.IShellCallback")
        }
        // This code equals IBinder.INTERFACE_TRANSACTION and answers with the descriptor.
        return if (code == 1598968902) {
            reply!!.writeString("com.dorsazo.module.shell.IShellCallback")
            true
        } else if (code == 1) {
            // Null strings are read as empty, but a null array is passed through. The reply is "no
            // exception" followed by a possibly null string.
            val rst = this.invokeCallback(data.readString() ?: "", data.readString() ?: "", data.createStringArray())
            reply!!.writeNoException()
            reply.writeString(rst)
            true
        } else {
            super.onTransact(code, data, reply, flags)
        }
    }
}
