package app.netcore

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import app.aidl.DorsazoClient

/**
 * The callback the old netcore service (IDorsazoService) calls back on. Any event or config change
 * of that service makes NetCore re-read what it caches from it: env, lookup, user, token, client,
 * time sync and config (change flags 0x7F).
 */
class ClientCallbackStub(@JvmField val client: DorsazoNetCoreClient) : Binder(), DorsazoClient {
    init {
        attachInterface(this, DESCRIPTOR)
    }

    override fun asBinder(): IBinder = this

    override fun onEvent(type: String?, event: String?) {
        client.cachedService?.dispatchChange(ALL_CHANGES)
    }

    override fun onConfigChanged(field0: Bundle?) {
        client.cachedService?.dispatchChange(ALL_CHANGES)
    }

    override fun onNotify(type: String?, source: String?, message: String?) {
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == INTERFACE_TRANSACTION) {
            reply?.writeString(DESCRIPTOR)
            return true
        }
        when (code) {
            1 -> {
                data.enforceInterface(DESCRIPTOR)
                onEvent(data.readString(), data.readString())
                return true
            }
            2 -> {
                data.enforceInterface(DESCRIPTOR)
                onNotify(data.readString(), data.readString(), data.readString())
                return true
            }
            3 -> {
                data.enforceInterface(DESCRIPTOR)
                val bundle = if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) else null
                onConfigChanged(bundle)
                return true
            }
        }
        return super.onTransact(code, data, reply, flags)
    }

    companion object {
        const val DESCRIPTOR = "com.dorsazo.server.aidl.IDorsazoClient"
        const val ALL_CHANGES = 0x7F
    }
}
