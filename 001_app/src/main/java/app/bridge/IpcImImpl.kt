package app.bridge

import android.os.IBinder
import android.os.IInterface
import dorsazo.client.ModuleConnector
import app.im.IImModule
import app.im.ImModuleProxy as IImModuleProxy
import app.job.FunctionArgTask
import app.runtime.AppGlobals
import app.ipc.IDorsazoServer
import sorting.ActionBuilder

class IpcImImpl : ModuleConnector("im"), RemoteVerifier {

    var listener: ImEventRelay? = null

    @JvmField
    val mainLoop = AppGlobals.getMainScope()

    val bindWatcher = ImCallbackStub(this)

    override fun checkPermission(to: String, msg: String): Boolean {
        // Returns false when the module is not bound. True only means the message was handed to
        // the module.
        val mod = module as IImModule? ?: return false
        mod.sendMessage(to, msg)
        return true
    }

    override fun toInterface(a1: IBinder): IInterface {
        // A binder from the same process is returned directly. A remote binder is wrapped in a
        // proxy.
        val local = a1.queryLocalInterface("com.dorsazo.module.im.IImModule")
        if (local is IImModule) {
            return local
        }
        val proxy = IImModuleProxy()
        proxy.remote = a1
        return proxy
    }

    override fun teardown() {
        // The listener is cleared before detach, so events that arrive during or after teardown
        // are dropped.
        this.listener = null
        ActionBuilder.serverClient().detach(this)
    }

    override fun onServiceChanged(b_: IDorsazoServer?) {
        val mod = module as IImModule?
        if (b_ != null && mod != null) {
            val callback = ImCallbackAdapter(1, this, IpcImImpl::class.java, "onStateChanged", "onStateChanged(I)V", 0, 2)
            val state = mod.currentState()
            mainLoop.post(FunctionArgTask(callback, state))
            mod.registerCallback(bindWatcher)
            return
        }
        val callback = ImCallbackAdapter(1, this, IpcImImpl::class.java, "onStateChanged", "onStateChanged(I)V", 0, 1)
        mainLoop.post(FunctionArgTask(callback, 1))
    }
}
