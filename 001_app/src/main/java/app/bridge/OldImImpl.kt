package app.bridge

import android.os.IBinder
import android.os.IInterface
import app.aidl.ImService2 as IImService
import app.aidl.ImServiceProxy
import dorsazo.client.DorsazoServerClient as ServerClient
import app.runtime.AppGlobals
import app.net2.NetDeviceHelper
import app.pkg2.ServiceConnector

class OldImImpl : ServiceConnector(
    "com.dorsazo.server",
    "com.dorsazo.server.im.ImService",
    "im",
    "OldImImpl",
    ServerClient.serverSignature
), RemoteVerifier {

    var listener: ImEventRelay? = null

    val mMainLoop = AppGlobals.getMainScope()

    val stub = ImClientStub(this)

    companion object {
        const val version = 0
    }

    /**
     * binder must not be null, or service!! throws. The stub is registered again on every
     * conversion.
     */
    override fun asInterface2(binder: IBinder?): IInterface? {
        val service: IImService? = if (binder == null) {
            null
        } else {
            val local = binder.queryLocalInterface("com.dorsazo.server.aidl.IImService")
            if (local is IImService) {
                local
            } else {
                val proxy = ImServiceProxy()
                proxy.binder = binder
                proxy
            }
        }
        service!!.registerClient(stub)
        return service
    }

    override fun onDisconnected() {
    }

    override fun onStateChanged(state: Int) {
        // Only state 3 asks the service for its version. A missing service or version maps the
        // empty string through stateToCode. Every other state reports 1.
        if (state == 3) {
            val service = binder as IImService?
            val versionStr = service?.getVersion() ?: ""
            val code = NetDeviceHelper.stateToCode(versionStr)
            listener?.onStateChanged(code)
        } else {
            listener?.onStateChanged(1)
        }
    }

    override fun checkPermission(to: String, msg: String): Boolean {
        val service = binder as IImService? ?: return false
        service.sendMessage(to, msg)
        return true
    }

    override fun teardown() {
        // The listener is cleared before unregister, so callbacks during unbinding are not
        // forwarded.
        this.listener = null
        unregister()
    }
}
