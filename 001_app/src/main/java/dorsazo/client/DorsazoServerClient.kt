/*
 * Binds this process to the server's binder service through ServiceConnector and hands the
 * resulting interface to registered ModuleConnectors. asInterface2 turns the binder into an
 * IDorsazoServer, either the local object or a DorsazoServerProxy, records the server version and
 * calls updateService on every module; onDisconnected resets the version and passes null instead.
 * Modules are keyed by moduleName, at most one per name, and a module added while the state is 3
 * gets the interface at once. register runs only on the main loop, so init either calls it
 * directly or posts a task there. isOutdated selects the in-process IM and netcore.
 */
package dorsazo.client

import android.content.Context

import android.content.pm.Signature
import android.os.IBinder
import android.os.IInterface
import app.bridge.ServiceFactory
import app.ipc.IDorsazoServer
import app.ipc.DorsazoServerProxy
import app.job.FunctionTask
import app.job.MessageLoop
import app.bridge.TaskRunner
import app.lang.LazyValue
import app.pkg2.ServiceConnector
import app.runtime.AppGlobals
import sorting.ActionBuilder
import com.dorsazo.server.app.DorsazoServer

class DorsazoServerClient : ServiceConnector(
        serverPackage(),
        "com.dorsazo.server.app.DorsazoServer",
        "server", "ServerClient", serverSignature) {

    /**
     * -1 means no interface is held; asInterface2 sets it from the server and onDisconnected
     * resets it.
     */
    var serverVersion = -1

    /**
     * registerModule and unregisterModule change this map under this object's lock.
     */
    val modules = HashMap<String, ModuleConnector>()

    init {
        // Throws in the server process, so instances exist only in other processes.
        if (ActionBuilder.isServerProcess()) {
            throw RuntimeException("Must not use in DorsazoServer process!")
        }
        val currentLoop = MessageLoop.current()
        // Off the main loop, a task wrapping this client is posted to the main scope instead of
        // registering here.
        if (currentLoop === AppGlobals.getMainScope()) {
            register(AppGlobals.getAppContext())
        } else {
            AppGlobals.getMainScope().post(FunctionTask(TaskRunner(11, this)))
        }
    }

    public override fun onDisconnected() {
        serverVersion = -1
        for (connector in modules.values) {
            connector.updateService(null)
        }
    }

    public override fun onStateChanged(i: Int) {
    }

    /**
     * Reads under the same lock that registerModule and unregisterModule hold.
     */
    val serverVersionSync: Int
        get() = synchronized(this) { serverVersion }

    /**
     * Example: state 6 with version 20001100 gives true; state 6 with 20001200, or state 3 with
     * any version, gives false.
     */
    val isOutdated: Boolean
        get() = state == 6 && serverVersion < 20001200

    @Synchronized
    fun registerModule(connector: ModuleConnector) {
        // A second connector with the same name throws IllegalAccessError instead of replacing the
        // first.
        val registered = modules[connector.moduleName]
        if (registered != null) {
            throw IllegalAccessError("Module ${connector.moduleName} already register with $registered, can't register $connector")
        }
        modules[connector.moduleName] = connector
        // In state 3 the binder is already bound, so awaitBinder's result is passed on now;
        // otherwise the module waits for the next asInterface2.
        if (state == 3) {
            connector.updateService(awaitBinder() as IDorsazoServer?)
        }
    }

    /** Binds to the server unless already registered (posted by init off the main loop). */
    fun connectToNetworkIfNeeded(context: Context) = register(context)

    fun attach(connector: ModuleConnector) = registerModule(connector)

    fun detach(connector: ModuleConnector) = unregisterModule(connector)

    /** An outdated server has no IPC IM module, so the in-process IM is used. */
    fun useOldIm(): Boolean = isOutdated

    /** An outdated server has no netcore module, so the in-process netcore is used. */
    fun useLocalNetCore(): Boolean = isOutdated

    @Synchronized
    fun unregisterModule(connector: ModuleConnector) {
        // An unknown name is ignored; a different connector under a known name throws.
        val registered = modules[connector.moduleName] ?: return
        if (registered != connector) {
            throw IllegalAccessError("unregistModule ${connector.moduleName} mismatch: $connector vs $registered")
        }
        modules.remove(connector.moduleName)
        // Passing null clears the removed connector's module and closes its ready.
        registered.updateService(null)
    }

    public override fun asInterface2(iBinder: IBinder?): IInterface? {
        val iDorsazoServer: IDorsazoServer? = if (iBinder == null) {
            null
        } else {
            // A non-null local interface means the binder lives in this process; anything else is
            // wrapped in a proxy.
            val queryLocalInterface = iBinder.queryLocalInterface("com.dorsazo.server.IDorsazoServer")
            if (queryLocalInterface != null && queryLocalInterface is IDorsazoServer) {
                queryLocalInterface
            } else {
                DorsazoServerProxy().also { it.binder = iBinder }
            }
        }
        serverVersion = iDorsazoServer?.version ?: -1
        // Every registered module is updated before the interface is returned to ServiceConnector.
        for (connector in modules.values) {
            connector.updateService(iDorsazoServer)
        }
        return iDorsazoServer
    }

    companion object {
        /** The one client of the server's DorsazoServer binder in this process (sharedStateLazy). */
        @JvmStatic
        val instance: DorsazoServerClient
            get() = sharedStateLazy.value as DorsazoServerClient

        @JvmStatic
        fun get(): DorsazoServerClient = instance

        /** True while this process is bound to the server. */
        @JvmStatic
        fun isConnected(): Boolean = instance.getState() == 3

        /**
         * The certificate passed to ServiceConnector together with the package and class names.
         */
        val serverSignature: Signature = Signature(
                    "308202c5308201ada003020102020443db4709300d06092a864886f70d01010b050030133111300f06035504031308417368794561726c301e170d3133303730313131343832315a170d3433303632343131343832315a30133111300f06035504031308417368794561726c30820122300d06092a864886f70d01010105000382010f003082010a0282010100a77c543657afb5ca9cf9e9196c0713e64ce1eb543741006aaf903015afd6cb2c57b6bef911fd6f1650868857c0d3bbd392dd996f59d7df0ac36f70b66a3694b4a41200a9806b28effd13dae536b0de2de35187b87637035adb5d4c5c6c2b01992db0ef51b6e505729c4ce956a6085c7fcfc943beec03909c87bbcd14b166e31c3164592f888d3540de3f294beb6b9b9e5f7ed6f2837cba1d3276dab94eb993e15baef8fd3891f260b22a7165be8538e5e6433ee2c46310901b4dfeeffed70f4d338b27b9d3dc2d1dd3664960ac716d0ec7655062a361f1d1118ea7b4ac8ec09fcab17ae7a7b0a57904ebeeeda7ca393176e7dc60d8027bbdcf3833644ef41fc70203010001a321301f301d0603551d0e04160414abccf01721577f9d6b4ebf278281dbb268f96a7d300d06092a864886f70d01010b0500038201010029e02678748d5c4d9acccbe6adf5e6db0d7e491d78aa50945319f6621d9b05f53883c677c195fb851ec6962e1bdc818882ca2b29171e2567499184c7e9eee8531013f17aa9def74107f983816802907f7f043f925802966f92dda5bd75d766ca62069ebf8de62d8999cca7f6801670b00457aec344bc617092012e74b62e714e6c8ecb78a62626687e4829c451a40ab6ae8008d375b08567b56488b927ee661c2b629a402efafd41513614d4b2f75a9a66e3fdcc7bc097b686d2247cf32ba9e9efa9e70be81acbd93289616660cab6e36e1eac528bd0f89c6524cf23bc9a60243e3b5e7cd6531523684eafe7f981f6b42378959d1e15d53de44dad0428d84ab0")

        val sharedStateLazy = LazyValue(ServiceFactory(23));

        // Falls back to the default server package when the server class is unavailable.
        private fun serverPackage(): String {
            // If the server class resolves, this app's own package name is used; any Throwable,
            // such as a missing class, selects "com.dorsazo.server".
            try {
                val clazz = DorsazoServer::class.java
                return AppGlobals.getPackageName()
            } catch (e: Throwable) {
                return "com.dorsazo.server"
            }
        }

        val statusLazy = LazyValue(ServiceFactory(24))
    }
}
