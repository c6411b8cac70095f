package app.netcore

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import app.data.FatalError
import app.netcore.ipc.NetCoreCallback

/**
 * The callback registered with the server's netcore module: code 1 (reportCode) carries change
 * flags, code 2 (reportState) the module's error state. Both are handed to the proxy's listener.
 */
class NetCoreCallbackStub(@JvmField val proxy: NetCoreProxy) : Binder(), NetCoreCallback {
    init {
        attachInterface(this, DESCRIPTOR)
    }

    override fun asBinder(): IBinder = this

    override fun reportCode(str: Int) {
        proxy.listener?.dispatchChange(str)
    }

    override fun reportState(FatalError: FatalError?) {
        if (FatalError != null) proxy.listener?.dispatchError(FatalError)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == INTERFACE_TRANSACTION) {
            reply?.writeString(DESCRIPTOR)
            return true
        }
        when (code) {
            1 -> {
                data.enforceInterface(DESCRIPTOR)
                reportCode(data.readInt())
                return true
            }
            2 -> {
                data.enforceInterface(DESCRIPTOR)
                val error = if (data.readInt() != 0) FatalError.CREATOR.createFromParcel(data) else null
                reportState(error)
                return true
            }
        }
        return super.onTransact(code, data, reply, flags)
    }

    companion object {
        const val DESCRIPTOR = "com.dorsazo.module.netcore.INetCoreCallback"
    }
}
