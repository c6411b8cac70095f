/*
 * Finds other installed apps that request INTERNAL_PERMISSION and keeps a bound connection to each
 * of their services that is guarded by that permission. init queues recheckApps on the api scope,
 * marks the module inited without waiting for the scan, and then registers a package-change
 * listener. recheckApps builds the full target set and hands it to applyCores on the main scope.
 * applyCores compares that set with pending to add or drop keepers.
 */
package app.core

import android.content.ComponentName
import android.content.pm.PackageManager
import app.binding.ParcelDecoder
import app.job.FunctionTask
import app.pkg2.PackageMonitor
import app.packages.PackageChangeListener
import app.verify.IndexedValue
import app.runtime.AppGlobals
import app.runtime.BaseModule

/**
 * 检查安装的APP，定位特权组件
 */
class CoreServiceKeeper2 : BaseModule() {

    val packageManager = AppGlobals.appContext.packageManager


    override fun init() {
        ParcelDecoder.debug(
            "CoreServiceKeeper", "CoreServiceKeeper~ init..."
        )
        // The scan runs later on the api scope, so markInited below happens before any target is
        // known.
        AppGlobals.apiScope.post(FunctionTask(::recheckApps))
        markInited()
        PackageMonitor.getInstance(AppGlobals.appContext).addListener(listener)
    }


    fun recheckApps() {
        val pm = packageManager
        val selfPkg = AppGlobals.getPackageName()
        val allCores = HashSet<ComponentName>()
        // If the package list cannot be read, the scan ends here and applyCores is not called, so
        // the current keepers stay as they are.
        val packages = try {
            pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        } catch (ex: Throwable) {
            ParcelDecoder.debug(
                "CoreServiceKeeper", "CoreServiceKeeper~ getInstalledPackages failed: $ex"
            )
            return
        }
        for (pkg in packages) {
            val name = pkg.packageName
            // The app's own package is never a target, even if it requests the permission.
            if (name == null || name == selfPkg) continue
            val permissions = pkg.requestedPermissions
            if (permissions == null || !permissions.contains(INTERNAL_PERMISSION)) continue
            val services = try {
                // A second query fetches the services. A package with no services, or whose lookup
                // throws, is skipped without ending the scan.
                pm.getPackageInfo(name, PackageManager.GET_SERVICES).services ?: continue
            } catch (t: Throwable) {
                continue
            }
            for (service in services) {
                // Only services that require exactly INTERNAL_PERMISSION count. For example, a
                // package with one guarded service and two open ones adds one component.
                if (service.permission == INTERNAL_PERMISSION) {
                    allCores.add(ComponentName(name, service.name))
                }
            }
        }
        ParcelDecoder.debug(
            "CoreServiceKeeper", "CoreServiceKeeper~ recheckApps, targets: ${allCores}"
        )
        // The set is passed even when it is empty, so an empty scan unbinds and drops every
        // keeper.
        AppGlobals.mainScope.post(FunctionTask { applyCores(allCores) })
    }

    /** The kept services: one CoreServiceKeeper per core component, bound while it is listed. */
    val pending = HashMap<ComponentName, CoreServiceKeeper>()

    /**
     * On the main scope after a scan: components that are new get a keeper that binds them, and
     * keepers of components that are gone are unbound and dropped.
     */
    fun applyCores(cores: Set<ComponentName>) {
        val it = pending.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            if (entry.key !in cores) {
                val keeper = entry.value
                keeper.restartTask?.cancel()
                keeper.restartTask = null
                if (keeper.bound) {
                    try {
                        AppGlobals.getAppContext().unbindService(keeper.connection)
                    } catch (_: Throwable) {
                    }
                }
                // Removing through the iterator keeps the loop over pending.entries valid.
                it.remove()
            }
        }
        for (component in cores) {
            if (!pending.containsKey(component)) {
                val keeper = CoreServiceKeeper(component)
                pending[component] = keeper
                keeper.bind()
            }
        }
    }

    /** Package changes reach recheckApps through SystemEventReceiver kind 5, index 2. */
    private val listener: PackageChangeListener = IndexedValue(2, this)

    companion object {
        val instance by lazy { CoreServiceKeeper2() }

        private val INTERNAL_PERMISSION = "dorsazo.server.permission.CORE_APP"
    }
}
