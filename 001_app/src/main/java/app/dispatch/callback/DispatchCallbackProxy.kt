package app.dispatch.callback

import android.os.IBinder
import app.ipc.IDispatchCallback

/** The server-side proxy of a client's IDispatchCallback binder (ModuleStub kind 2 codes 2/3). */
class DispatchCallbackProxy : IDispatchCallback {
    override lateinit var remote: IBinder

    override fun asBinder(): IBinder = remote
}
