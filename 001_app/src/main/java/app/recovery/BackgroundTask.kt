/*
 * Runs one deferred job, chosen by kind, reading its inputs from the untyped first, second and
 * third slots cast to what that kind needs. Kind 0 does the service bind that
 * RecoveryServiceClient.getRecoveryService posts to the main scope and then waits on. Kind 1
 * replaces the stored Resource of a LoadJob. Kind 2 sets another home activity as preferred,
 * disables a component and relaunches home. Kind 3 reconciles one requester's manual upgrade list,
 * kind 4 forwards a screen setting, and any other kind saves an Ethernet configuration. Only that
 * last branch returns a Boolean; all others return Unit.
 */
package app.recovery

import app.util.StringFormat
import adb.HomeResolver
import adb.ServiceProxy
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.ConditionVariable
import android.os.RemoteException
import android.os.SystemProperties
import app.binding.ParcelDecoder
import app.console.EthConfigCmd
import app.data.ApkInfo
import app.downloader.tasks.LoadJob
import app.pkg2.AppUtils
import app.pkg3.CallbackBroadcaster
import app.pkg3.DeviceService
import app.runtime.AppGlobals
import app.screen3.ScreenManager
import ashy.earl.downloader.data.Resource
import com.dorsazo.server.monitor.ActivityUrgent
import functions.Producer
import ipc.EthernetManagerModule
import ipc.EthernetManagerModuleProxy
import ipc.PackageManagerModule
import ipc.PackageManagerProxy
import kotlin.jvm.internal.Ref
import net.ConnectionConfig

/**
 * The slot types are never checked up front, so a kind paired with the wrong arguments fails with
 * ClassCastException only when invoked.
 */
class BackgroundTask(val first: Any?,
                    val second: Any?,
                    val third: Any?,
                    val kind: Int): Producer {

    override fun invoke(): Any {
        return when(kind){
            0 -> {
                run {
                    // third is the holder whose element getRecoveryService set to the
                    // ConditionVariable it blocks on, and it is compared by identity below.
                    val condition = third as Ref.ObjectRef<Any?>
                    val recoveryService = (second as RecoveryServiceClient)
                    val connection = RecoveryConnection(recoveryService, condition)
                    val context = first as Context
                    synchronized(recoveryService) {
                        // A caller that already timed out has cleared bindCondition, so its bind is skipped.
                        if (recoveryService.bindCondition !== condition.element) return@run
                        // BIND_AUTO_CREATE starts the service if needed. The result only says
                        // whether the bind was accepted; the binder arrives later through
                        // RecoveryConnection.
                        val rst = context.bindService(
                            recoveryService.intent,
                            connection,
                            Context.BIND_AUTO_CREATE
                        )

                        if (ParcelDecoder.isLogEnabled()) {
                            ParcelDecoder.logCriticalInfo("RecoveryService", null, "bindService rst: $rst", null)
                        }
                        // On refusal the connection is unbound and the condition opened at once.
                        // The waiting caller then wakes before its 2-second timeout, finds
                        // recoveryBinder null and throws.
                        if (!rst){
                            context.unbindService(connection)
                            (condition.element as ConditionVariable).open()
                        }else{
                            // Stored under the client's lock so that destroyBinder or the timeout
                            // path in getRecoveryService can unbind it later.
                            recoveryService.connection = connection
                        }
                    }
                }
                Unit
            }

            1 -> {
                val prev = (first as Resource?)
                val job = second as LoadJob
                val newRes = third as Resource
                // A null previous resource means there is nothing to delete; the new one is saved
                // either way.
                if (prev != null)
                    job.db.deleteResource(prev)
                // The value returned by saveResource, not newRes itself, becomes job.resource, and
                // it is assigned under the job's lock.
                job.db.saveResource(newRes).let{
                    synchronized(second){
                        job.resource = it
                    }
                }
                Unit
            }

            2 -> {
                val context: Context = AppGlobals.getAppContext()
                val packageManager: PackageManager = context.packageManager

                val activityName = ActivityUrgent::class.java.name
                val workActivity: ComponentName?

                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                // Collects every activity that answers the home intent, including this app's own.
                val homeApps = packageManager.queryIntentActivities(intent, 0 /* no flags */)

                val myPackageName = context.packageName

                val N = homeApps.size
                val homeActivities = arrayOfNulls<ComponentName>(N)
                var urgentActivity: ComponentName? = null
                // Every match goes into homeActivities, the full set later passed to
                // addPreferredActivity. urgentActivity keeps the first match from another package
                // whose class is not ActivityUrgent. For example, matches [this app's home,
                // launcher L1, launcher L2] put all three in the array and choose L1.
                homeApps.forEachIndexed { index: Int, ri ->
                    homeActivities[index] =
                        ComponentName(ri.activityInfo.packageName, ri.activityInfo.name)
                    if (myPackageName != ri.activityInfo.packageName) {
                        if (ri.activityInfo.name != activityName && urgentActivity == null) {
                            urgentActivity = homeActivities[index]
                        }
                    }
                }

                // workActivity is the chosen component only when addPreferredActivity returned
                // true. No candidate, a missing package manager binder, a RemoteException or a
                // false result all give null, and that value is only logged.
                workActivity =
                    if (N == 0 || urgentActivity == null){
                        null
                    }else {
                        IntentFilter(Intent.ACTION_MAIN).run {
                            addCategory(Intent.CATEGORY_HOME)
                            addCategory(Intent.CATEGORY_DEFAULT)
                            val module = HomeResolver.getInstance().binder as PackageManagerModule?
                            when (module) {
                                null -> false
                                else -> {
                                    try {
                                        (module as PackageManagerProxy).addPreferredActivity(
                                            this,
                                            homeActivities,
                                            urgentActivity
                                        )
                                    } catch (e: RemoteException) {
                                        false
                                    }
                                }
                            }
                        }.run{
                            when (this) {
                                true -> urgentActivity
                                else -> null
                            }
                        }
                    }

                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logCriticalInfo("UrgentManager", null, "restore default home: ${workActivity}", null)
                }

                (third as ComponentName).let{
                    (second as PackageManager).run{
                        // third names the component to disable and second supplies the
                        // PackageManager; DONT_KILL_APP keeps the owning process running.
                        setComponentEnabledSetting(it, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
                        if (ParcelDecoder.isLogEnabled()) {
                            ParcelDecoder.logCriticalInfo("UrgentManager", null, "disable ActivityUrgent.", null)
                        }
                    }
                }

                try {
                    // Home is relaunched unless the device model matches one excluded value or
                    // persist.sys.factorymode is true. Any failure here, including in these
                    // checks, is only logged.
                    if (Build.MODEL != "Dorsazo_T982MI" && !SystemProperties.getBoolean(
                            "persist.sys.factorymode",
                            false
                        )
                    ) {
                        val startIntent = Intent(Intent.ACTION_MAIN)
                        startIntent.addCategory(Intent.CATEGORY_HOME)
                        // NEW_TASK is required because the application context is not an activity.
                        startIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        AppGlobals.getAppContext().startActivity(startIntent)
                    }
                }catch (e: Throwable){
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logVerbose("UrgentManager", e, "exit urgent mode, can't start player!!", null)
                    }
                }
                Unit
            }

            3 -> {
                run {
                    val context = first as DeviceService
                    val pkgManager = context.authenticator

                    val requestBy = (third as Ref.ObjectRef<String?>).element
                    // Must run on the main thread, because appMap is changed here without further
                    // locking.
                    AppUtils.assertMainThread()
                    val upgrade = second as ArrayList<ApkInfo>?
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logCriticalInfo("PkgManager", null, "setManualUpgrade, upgrade: ${upgrade}, requestBy:${requestBy}", null)
                    }
                    val appMap = pkgManager.appUpdateMap

                    // A null or empty list withdraws everything this requester asked for.
                    // Collection restarts only if at least one entry was removed.
                    if (upgrade == null || upgrade.isEmpty()) {
                        // 清理
                        val prevApps: Collection<ApkInfo> =
                            appMap.values.filter { it.requestBy == requestBy }
                        if (!prevApps.isEmpty()){
                            prevApps.map{it.packageName}.forEach(appMap::remove)
                            pkgManager.startCollect()
                        }
                    } else {
                        // prevMap holds this requester's current entries. Whatever is still in it
                        // after the loop was not requested again and is dropped from appMap.
                        // Example: previous {A→A1, B→B1} with upgrade [A2, C1] replaces A1 with A2
                        // and notifies observers about A1, adds C1 with no notification, and
                        // removes B.
                        val prevMap = appMap.filter { it.value.requestBy == requestBy }.toMutableMap()
                        upgrade.forEach { apk ->
                            val gcCandidate = prevMap.remove(apk.packageName)
                            // An entry equal to the requested one is left as it is. Otherwise
                            // observers receive change code 4 for the replaced entry, if there is
                            // one, before the new one is stored. A package repeated in upgrade
                            // finds nothing left in prevMap, so its later entry wins.
                            if (gcCandidate != apk) {
                                gcCandidate?.let {
                                    val observers = pkgManager.observerList
                                    val iterator = StringFormat.iteratorOf(observers, observers)
                                    while (iterator.hasNext()) {
                                        (iterator.next() as CallbackBroadcaster).dispatchUpgradeChange(
                                            4,
                                            gcCandidate,
                                            listOf()
                                        )
                                    }
                                }
                                appMap[apk.packageName] = apk
                            }
                        }
                        prevMap.forEach{appMap.remove(it.value.packageName)}
                        // Collection restarts after any non-empty list, even when nothing changed.
                        pkgManager.startCollect()
                    }
                    Unit
                }
            }

            4 -> {
                // second and third are passed to setConfig in that order.
                run {
                    (first as ScreenManager).setConfig(
                        second as String,
                        third as String
                    )
                }
                Unit
            }

            else -> {
                run {
                    val configFilePath = second as String
                    val config = third as ConnectionConfig?
                    val ethernetModule = (first as EthConfigCmd).ethernetController.service as EthernetManagerModule?
                    if (ethernetModule != null && ServiceProxy.isVersionAtLeast(137)) {
                        try {
                            (ethernetModule as EthernetManagerModuleProxy).saveConfig(
                                configFilePath,
                                config
                            )
                            // true means the remote call returned. A NullPointerException or
                            // RemoteException from it gives false; other exceptions propagate.
                            true
                        } catch (e: NullPointerException) {
                            false
                        } catch (e: RemoteException) {
                            false
                        }
                    }else{
                        false
                    }
                }
            }
        }
    }
}
