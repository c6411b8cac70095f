package app.netcore2

import android.content.Context
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteCallbackList
import app.core.ServiceBinderProvider
import app.core.UidPackageCache
import app.netcore.EventDispatcher
import app.netcore.ipc.NetCoreCallback

/**
 * The server's "netcore" module: serves NetCoreManager and NtpManager to the other apps through
 * [NetCoreBinder] and passes every change of the manager on to the registered callbacks.
 */
class NetCoreService : ServiceBinderProvider() {
    @JvmField
    val manager: NetCoreManager = NetCoreManager.getInstance()

    @JvmField
    val timeSync: NtpManager = NtpManager.getInstance()

    /** The callbacks of the client apps; each one's cookie is its [CallbackInfo]. */
    @JvmField
    val callbacks = RemoteCallbackList<NetCoreCallback>()

    @JvmField
    val callerResolver: UidPackageCache = UidPackageCache.sharedConfig.value as UidPackageCache

    @JvmField
    val handler = Handler(Looper.getMainLooper())

    @JvmField
    val binder = NetCoreBinder(this)

    init {
        handler.post { manager.addListener(EventDispatcher(5, this)) }
    }

    override fun attachContext(context: Context) {
    }

    override fun getBinder(): IBinder = binder
}
