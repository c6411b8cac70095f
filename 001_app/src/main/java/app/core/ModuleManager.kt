package app.core

import android.os.IBinder
import com.dorsazo.server.report.ReportService2
import app.screen3.ScreenService2
import app.pkg3.DeviceService
import app.im.ImModuleService
import app.console.RemoteCallbackService
import app.dispatch.DispatchService
import app.netcore2.NetCoreService
import app.runtime.AppGlobals
import app.binding.ParcelDecoder
import java.util.HashMap

/**
 * Creates each module once per id. Both caches are guarded by the binderCache lock.
 */
object ModuleManager {

    private val binderCache = HashMap<String?, IBinder?>()
    private val moduleCache = HashMap<String?, ServiceBinderProvider>()

    /** The modules created so far, by id (read by DorsazoServer). */
    @JvmField
    val modules: HashMap<String?, ServiceBinderProvider> = moduleCache

    @JvmStatic
    fun getLocalModule(moduleId: String): ServiceBinderProvider? {
        // An empty id returns null without logging.
        if (moduleId.isEmpty()) return null
        synchronized(binderCache) {
            // Presence is judged by the cached binder. A module whose getBinder() returned null is
            // created again on the next call, and the new provider replaces the old one in
            // moduleCache.
            if (binderCache[moduleId] == null) {
                val module = createModule(moduleId)
                if (module == null) {
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logVerbose(
                            "DorsazoServer",
                            null,
                            "ModuleManager~ Can't init module $moduleId",
                            null,
                        )
                    }
                    return null

                }
                binderCache[moduleId] = module.getBinder()
                moduleCache[moduleId] = module
                return module
            } else {
                return moduleCache[moduleId]
            }
        }
    }


    /**
     * Same creation path as getLocalModule, but returns the cached binder.
     */
    @JvmStatic
    fun getModuleBinder(moduleId: String?): IBinder? {
        if (moduleId.isNullOrEmpty()) return null

        synchronized(binderCache) {
            if (binderCache[moduleId] == null) {
                val module = createModule(moduleId)
                if (module == null) {
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logVerbose(
                            "DorsazoServer",
                            null,
                            "ModuleManager~ Can't init module $moduleId",
                            null,
                        )
                    }
                    return null
                }
                binderCache[moduleId] = module.getBinder()
                moduleCache[moduleId] = module
            }

            return binderCache[moduleId]
        }
    }

    /**
     * Unknown ids return null. "debug" resolves only while ConfigScreen.instance is non-null.
     */
    @JvmStatic
    fun createModule(id: String): ServiceBinderProvider? {
        val module: ServiceBinderProvider? = when (id) {
            "report" -> ReportService2()
            "screen" -> ScreenService2()
            "package" -> {
                DeviceService()
            }

            "im" -> ImModuleService()
            "shell" -> RemoteCallbackService()
            "dispatch" -> DispatchService()
            "netcore" -> NetCoreService()

            else -> {
                // The debug module is returned without a context attached
                return if (ConfigScreen.instance != null) {
                    if (id == "debug") {
                        ShellService()
                    } else {
                        null
                    }
                } else {
                    null
                }
            }

        }
        if (module != null) {
            // Every module from the main branches gets the application context before it is
            // returned.
            module.attachContext(AppGlobals.getAppContext())
        }
        return module
    }
}
