/*
 * Screen implementation backed by a module hosted by the server. prepare registers the module with
 * ServerManager on the API scope, and teardown clears the listener and unregisters. Whenever the
 * server connection changes to non-null and the module is available, onServiceChanged registers
 * the callback and pushes the module's current status, screen info, config and on/off times to the
 * listener on the main scope. Config and on/off times are sent only when the server version
 * reaches each threshold.
 */
package app.screen2

import android.os.IBinder
import android.os.IInterface
import android.os.ParcelFileDescriptor
import app.binding.BoundFunction
import app.job.FunctionArgTask
import app.job.FunctionTask
import app.ipc.IDorsazoServer
import app.runtime.AppGlobals
import app.screen.ScreenModule as IScreenModule
import app.screen.ScreenModuleProxy
import app.server.ServerManager
import com.dorsazo.data.ConfigInfo
import dorsazo.client.ModuleConnector

class ScreenModule : ModuleConnector("screen"), ScreenImpl {
    override var listener: ScreenListener? = null

    @JvmField
    val mainLoop = AppGlobals.getMainScope()

    @JvmField
    val callback = ScreenModuleCallback(this)

    override fun prepare() {
        // Registration is posted to the API scope rather than done on the caller's thread.
        AppGlobals.getApiScope().post(FunctionTask {
            ServerManager.get().registerModule(this)
        })
    }

    override fun openFile(url: String): ParcelFileDescriptor? {
        // This waits up to 5000 ms for the module before delegating the file request to it.
        return (awaitModule(5000L) as IScreenModule).openFile(url)
    }

    override fun toInterface(a: IBinder): IInterface {
        // A local interface is used directly; otherwise the binder is wrapped in a proxy.
        return a.queryLocalInterface("com.dorsazo.module.screen.IScreenModule") as? IScreenModule
                ?: ScreenModuleProxy().also { it.binder = a }
    }

    override fun teardown() {
        listener = null
        ServerManager.get().unregisterModule(this)
    }

    override fun onServiceChanged(b: IDorsazoServer?) {
        if (b != null) {
            val module = module as IScreenModule?
            if (module != null) {
                // The callback is registered before the current values are read, and those values
                // are then replayed so the listener starts from the module's present state.
                module.registerCallback(callback, 3)
                var callback = listener
                if (callback != null) {
                    var status = module.statusInfo
                    var s = mainLoop
                    if (status != null) {
                        // Each value is posted to the main scope only when the module returns it
                        // non-null; screen info also requires a non-null name.
                        s.post(FunctionArgTask(callback::onFetchStateChanged, status))
                    }

                    var info = module.screenInfo
                    var name = module.name
                    if (info != null && name != null) {
                        s.post(BoundFunction(callback::onChanged, info, name, 1))
                    }
                    // Config info is read only from servers at or above this version, and on/off
                    // times only from those at or above the next one.
                    if (ServerManager.get().serverVersion >= 20007700) {
                        var info: ConfigInfo? = module.configInfo
                        if (info != null) {
                            s.post(FunctionArgTask(callback::onConfigChanged, info))
                        }
                    }
                    if (ServerManager.get().serverVersion >= 20022400) {
                        var times: List<*>? = module.onOffs
                        if (times != null) {
                            s.post(FunctionArgTask(callback::onOnOffChanged, times))
                        }
                    }
                    ServerManager.get().serverVersion
                }
            }
        }
    }


}
