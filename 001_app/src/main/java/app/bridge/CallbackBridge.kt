/*
 * Routes two-argument function calls to a fixed set of app components, choosing the target by the
 * kind value given at construction and casting the receiver and both arguments to the types that
 * branch expects. The messaging branches pass a sender and a text to listeners, and the screen
 * branches forward screen and config data. Most other branches are completion callbacks that take
 * a result and a Throwable. Branch 9 can build another instance of this class with kind 10 and
 * post it to the permission module's main queue, so a permission check can chain into a shell
 * grant and, on failure, a delayed recheck. A branch that finishes normally returns Unit.
 */
package app.bridge

import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.os.SystemProperties
import android.telephony.TelephonyManager
import app.netcore.EventDispatcher as ApiListenerAdapter
import app.netcore2.NetCoreManager
import app.callback.NullaryCallbackBridge
import app.binding.BoundFunction as Function2Task
import app.binding.ParcelDecoder as Utils
import app.core.EnableRecord
import app.core.EthEnableCmd
import app.core.GrantPermissionModule
import app.core.NamedTask as ImportTask
import app.core.PermissionCheckBridge
import app.core.ConnectionRecord as PhoneCallLog
import app.core.PhoneManager
import app.core.RecoveryHelper
import app.core.ReportRecord
import app.core.ReportState
import app.core.ScreenKeeperCommand
import app.bridge.MessageListener as ScreenMessageListener
import app.core.ScreenOnKeeper
import app.core.ServerState
import app.core.ShellVersionWaiter
import app.core.EthEnabler as T982EthEnabler
import app.core.ThirdpartReportManager
import app.core.BoundDispatcher as UnaryCoreBridge
import app.core.UsbImporter
import app.core.X86DisplayMonitor
import app.core.YumStmManager
import app.dispatch.DispatchConfigStore
import app.dispatch.DispatchListener
import app.dispatch.EnvToken
import app.downloader.tasks.DownloadManager
import app.downloader.tasks.LoadJob
import ipc.EthernetManagerModule
import app.runtime.AppGlobals
import app.job.CancellableTask
import app.job.FunctionTask
import app.job.FunctionArgTask
import adb.RuntimeModule
import com.dorsazo.data.OnOffs
import app.core.NamedTask
import app.pkg3.PackageInstaller as ApkLoadTask
import app.data.ApkInfo
import app.permission.PermissionUtils
import app.recovery.RecoveryCallback
import app.screen3.ScreenManager as ScreenManagers
import app.screen2.ScreenClient
import app.screen2.ScreenForwarder
import app.screen2.ScreenListenerAdapter
import app.screen2.setConfigInfo
import app.screen2.setOnOffs
import app.shared.Schedule
import dorsazo.client.KeyValueStore
import adb.EthernetModule
import adb.ValbeRenClient
import app.pkg3.PackageAccess
import app.pkg2.AppUtils
import app.pkg2.Broadcaster
import ashy.earl.downloader.data.Resource
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.DispatchVersion
import com.dorsazo.data.ScreenInfo
import com.dorsazo.server.report.Uptime
import com.dorsazo.server.report.UptimeReporter
import com.dorsazo.server.ui.GrantPermissionActivity
import java.io.File
import java.util.Arrays
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound function reference whose [invoke] forwards to the callback selected by [kind].
 */
class CallbackBridge(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?, Any?) -> Any? {

    /**
     * The casts check nothing in advance, so a kind paired with the wrong receiver or argument
     * types throws at its first cast. A null passed where a non-null type is cast throws as well.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Kinds 2, 13, 15 to 18, 20 to 25, 27, every value above 28 and every negative value have
        // no branch of their own and fall to the else branch.
        when (kind) {
            0 -> {
                val first = p1 as String
                val second = p2 as String
                (receiver as IpcImImpl).listener?.onNewMsg(first, second)
                return Unit
            }
            1 -> {
                val first = p1 as String
                val second = p2 as String
                (receiver as OldImImpl).listener?.onNewMsg(first, second)
                return Unit
            }
            // Unlike kinds 0 and 1, this branch gives the message to every listener registered on
            // the forwarder's client, in list order.
            3 -> {
                val first = p1 as String
                val second = p2 as String
                val forwarder = receiver as ScreenForwarder
                for (listener in forwarder.client.listeners) {
                    (listener as ScreenMessageListener).onNewMsg(first, second)
                }
                return Unit
            }
            // Three kinds share one body, so each of them just forwards the screen info and the
            // client string to setScreen.
            4, 5, 6 -> {
                val info = p1 as ScreenInfo
                val client = p2 as String
                (receiver as ScreenForwarder).setScreen(info, client)
                return Unit
            }
            7 -> {
                val info = p1 as ConfigInfo
                val booleanValue = p2 as Boolean
                // setConfigInfo and setOnOffs are top-level functions that take the client as
                // their first argument.
                setConfigInfo(receiver as ScreenClient, info, booleanValue)
                return Unit
            }
            8 -> {
                val list = p1 as List<*>
                val booleanValue = p2 as Boolean
                // The element type is not checked at this cast; only the list itself is checked.
                setOnOffs(receiver as ScreenClient, list as List<OnOffs>, booleanValue)
                return Unit
            }
            9 -> {
                // Either array may be null. When both are null or empty there is nothing to
                // request, and the outer else marks the module inited.
                val requirePermissions = p1 as Array<String>?
                val optionalPermissions = p2 as Array<String>?
                val module = receiver as GrantPermissionModule
                if (requirePermissions != null && requirePermissions.isNotEmpty() ||
                    optionalPermissions != null && optionalPermissions.isNotEmpty()
                ) {
                    // The required list is stored before any branch runs, because the version-4
                    // path later reads it back from the module to request permissions.
                    module.grantedPermissions = requirePermissions
                    val msg = "GrantPermissionModule~ finishCheckPermission, requirePermissions:" +
                            Arrays.toString(requirePermissions)
                    if (Utils.isLoggable()) {
                        Utils.logInfo("app", null, msg, null)
                    }
                    // Service version 4 takes the in-app request path. Any other version grants
                    // through the shell, which is branch 10 of this class run on mainQueue.
                    if (ValbeRenClient.getInstance().getServiceVersion() == 4) {
                        // When only optional permissions are present, the in-app path just marks
                        // the module inited.
                        if (requirePermissions != null && requirePermissions.isNotEmpty()) {
                            // Apps whose package name differs from the one compared here only log
                            // and wait. This branch neither starts the grant screen nor calls
                            // markInited.
                            if (AppGlobals.getPackageName() != "com.dorsazo.server") {
                                if (Utils.isLoggable()) {
                                    Utils.logInfo(
                                        "app", null,
                                        "GrantPermissionModule~ Non server app, wait for grant finish...",
                                        null
                                    )
                                }
                            } else if (Build.VERSION.SDK_INT >= 23 && AppGlobals.getPackageName() == "com.dorsazo.server") {
                                // The activity starts from the application context.
                                // PermissionUtils.request runs only if the module already holds an
                                // activity and the stored required list is non-null.
                                val context = AppGlobals.getAppContext()
                                val intent = Intent(context, GrantPermissionActivity::class.java)
                                intent.flags = 268435456
                                context.startActivity(intent)
                                val activity = module.activity
                                if (activity != null) {
                                    val permissions = module.grantedPermissions
                                    if (permissions != null) {
                                        PermissionUtils.request(activity, permissions)
                                    }
                                }
                            } else {
                                // Before API 23 permissions are granted at install time.
                                if (Utils.isLoggable()) {
                                    Utils.logInfo("app", null, "GrantPermissionModule~ inited!", null)
                                }
                                module.markInited()
                            }
                        } else {
                            if (Utils.isLoggable()) {
                                Utils.logInfo("app", null, "GrantPermissionModule~ inited!", null)
                            }
                            module.markInited()
                        }
                    } else {
                        // Arity 2 and kind 10 make this new bridge run the shell grant branch
                        // below when the posted task calls it with the two arrays.
                        val grant = CallbackBridge(
                            2, module, GrantPermissionModule::class.java, "grantPermissionByShell",
                            "grantPermissionByShell([Ljava/lang/String;[Ljava/lang/String;)V", 0, 10
                        )
                        // A missing list is handed on as an empty one.
                        val task = Function2Task(
                            grant,
                            requirePermissions ?: emptyArray<String>(),
                            optionalPermissions ?: emptyArray<String>(),
                            1
                        )
                        module.mainQueue.post(task)
                    }
                } else {
                    if (Utils.isLoggable()) {
                        Utils.logInfo("app", null, "GrantPermissionModule~ inited!", null)
                    }
                    module.markInited()
                }
                return Unit
            }
            10 -> {
                // Both arrays must be non-null here, which branch 9 ensures by substituting empty
                // arrays.
                val requirePermissions = p1 as Array<String>
                val optionalPermissions = p2 as Array<String>
                val module = receiver as GrantPermissionModule
                val packageName = AppGlobals.getPackageName()
                // The lambda counts a grant as successful when runShellCommand returns a non-null
                // result. It puts the user id, the package and the permission into a pm grant
                // command.
                val access = { user: Int, pkg: String, perm: String -> RuntimeModule.getInstance().runShellCommand("pm grant --user $user $pkg $perm") != null }
                // error keeps only the message of the last required permission that could not be
                // granted. It stays empty when none failed.
                var error = ""
                val packageManager = module.packageManager
                for (permission in requirePermissions) {
                    // A required permission fails only if checkPermission first reports it not
                    // granted (not 0, PackageManager.PERMISSION_GRANTED) and then either the shell
                    // call returns null or a second check still reports it missing. For example, a
                    // permission that is already granted skips the shell, and one that the shell
                    // grants passes the second check. An exception from the shell call is not
                    // caught here.
                    if (packageManager.checkPermission(permission, packageName) != 0 &&
                        (!access(Utils.myUserId(), packageName, permission) ||
                                packageManager.checkPermission(permission, packageName) != 0)
                    ) {
                        error = "Can't grant permission[$permission] to $packageName"
                        if (Utils.isLoggable()) {
                            Utils.logWarn("GrantPermissionModule", null, error, null)
                        }
                    }
                }
                // Optional permissions are tried once and any Throwable is swallowed. They never
                // change error or the decision to retry.
                for (permission in optionalPermissions) {
                    if (packageManager.checkPermission(permission, packageName) != 0) {
                        try {
                            access(Utils.myUserId(), packageName, permission)
                        } catch (e: Throwable) {
                        }
                    }
                }
                // An empty error means every required permission is now held. Otherwise the whole
                // check runs again on mainQueue after 1000 ms.
                if (error.isEmpty()) {
                    val finish = NullaryCallbackBridge(
                        0, module, GrantPermissionModule::class.java, "finishGrantPermission",
                        "finishGrantPermission()V", 0, 8
                    )
                    // Success finishes on workQueue, while the retry below goes to mainQueue.
                    module.workQueue.post(FunctionTask(finish))
                } else {
                    val check = PermissionCheckBridge(
                        0, module, GrantPermissionModule::class.java, "checkPermission",
                        "checkPermission(Ljava/util/List;)V", 0
                    )
                    // The recheck goes through checkPermission instead of coming straight back to
                    // this branch.
                    module.mainQueue.postDelayed(FunctionTask(check), 1000L)
                }
                return Unit
            }
            11 -> {
                val file = p1 as File?
                val error = p2 as Throwable?
                val importer = receiver as UsbImporter
                // listTask is cleared on every outcome, including errors.
                importer.listTask = null
                if (error != null) {
                    error.printStackTrace()
                } else if (importer.importFile != file) {
                    importer.importFile = file
                    // A null file ends an active import. setImporting(false) is called only if a
                    // task existed, so a repeated null does nothing.
                    if (file == null) {
                        if (importer.importTask != null) {
                            importer.importTask = null
                            importer.setImporting(false)
                        }
                    } else {
                        // The importing flag is set before the new task starts, and the task is
                        // stored only after start returns.
                        importer.setImporting(true)
                        val task = ImportTask("import")
                        task.start()
                        importer.importTask = task
                    }
                }
                return Unit
            }
            12 -> {
                (receiver as PhoneManager).didInit(p1 as List<PhoneCallLog>?, p2 as Throwable?)
                return Unit
            }
            14 -> {
                val apkInfo = p1 as ApkInfo?
                val error = p2 as Throwable?
                val helper = receiver as RecoveryHelper
                // An error and a null ApkInfo both end in onLoadFailed. Only an ApkInfo that is
                // present starts an ApkLoadTask, with a RecoveryCallback bound to the helper and
                // that info.
                if (error != null) {
                    error.printStackTrace()
                    helper.onLoadFailed()
                } else if (apkInfo == null) {
                    helper.onLoadFailed()
                } else {
                    val callback = RecoveryCallback(5, helper, apkInfo)
                    ApkLoadTask(apkInfo, callback).start()
                }
                return Unit
            }
            19 -> {
                val version = p1 as Int?
                val error = p2 as Throwable?
                val waiter = receiver as ShellVersionWaiter
                // Every outcome except a newer asset version marks the waiter inited at once. A
                // failed lookup or an unknown value ends the wait immediately.
                if (error != null) {
                    if (Utils.isLoggable()) {
                        Utils.logWarn("WaitValbeRen", error, "getAssetsShellVersion failed", null)
                    }
                    waiter.markInited()
                } else if (version != null && version >= 0) {
                    // For example, asset version 3 with service version 4 is already satisfied,
                    // but asset version 5 with service version 4 starts waiting.
                    if (version <= ValbeRenClient.getInstance().getServiceVersion()) {
                        val msg = "checked magic shell version: $version"
                        if (Utils.isLoggable()) {
                            Utils.logInfo("WaitValbeRen", null, msg, null)
                        }
                        waiter.markInited()
                    } else {
                        // The waiter records the target and the start time and registers its shell
                        // listener. A task posted to the main loop for 5000 ms then calls
                        // recheckVersion with "timeout", and that task is kept on the waiter.
                        waiter.targetVersion = version
                        waiter.waitStartTime = SystemClock.uptimeMillis()
                        ValbeRenClient.getInstance().addListener(waiter.shellListener)
                        val loop = AppGlobals.mainLoop()
                        val recheck = ImCallbackAdapter(
                            1, waiter, ShellVersionWaiter::class.java, "recheckVersion",
                            "recheckVersion(Ljava/lang/String;)V", 0, 27
                        )
                        val task = FunctionArgTask(recheck, "timeout")
                        loop.postDelayed(task, 5000L)
                        waiter.timeoutTask = task
                    }
                } else {
                    // This path is reached by a null version or a negative one.
                    val msg = "getAssetsShellVersion unknown version: $version"
                    if (Utils.isLoggable()) {
                        Utils.logWarn("WaitValbeRen", null, msg, null)
                    }
                    waiter.markInited()
                }
                return Unit
            }
            26 -> {
                // The casts below show that the first element of result holds the DispatchVersion
                // list and the second holds an EnvToken.
                val result = p1 as Pair<*, *>?
                val error = p2 as Throwable?
                val dispatch = receiver as DispatchConfigStore
                val msg = "DispatchManager~ didInit: $result, e:$error"
                if (Utils.isLoggable()) {
                    Utils.logInfo("dispatch", null, msg, null)
                }
                error?.printStackTrace()
                // With an error, neither the version list nor the stored token is touched, but the
                // steps after this block still run.
                if (error == null) {
                    // The versions are used only when the list is non-empty and its token equals
                    // the current mEnvToken. Any other result counts as stale.
                    if (result != null && !(result.first as List<*>).isEmpty() && result.second == dispatch.mEnvToken) {
                        // getScreenInfo must return a value here, because a null result throws.
                        val subScreenIds = ScreenManagers.get().getScreenInfo()!!.subScreenIds
                        val versions = ArrayList<DispatchVersion>()
                        for (item in result.first as Iterable<*>) {
                            val version = item as DispatchVersion
                            // Only the own screen and its sub screens are kept.
                            if (version.screenId == dispatch.screenId || subScreenIds.contains(version.screenId)) {
                                versions.add(version)
                            }
                        }
                        // versions and currentVersion are replaced together under the store's
                        // lock. currentVersion becomes null if the own screen has no entry.
                        synchronized(dispatch) {
                            dispatch.versions = versions
                            dispatch.currentVersion = versions.firstOrNull { it.screenId == dispatch.screenId }
                        }
                        // Example: with screenId 7, sub screens [8] and versions for 7, 8 and 9,
                        // version 9 was already dropped. Listeners get onVersionChanged with
                        // version 7 and onSubVersionChanged with 8 and version 8.
                        for (version in versions) {
                            if (version.screenId == dispatch.screenId) {
                                for (listener in dispatch.listeners) {
                                    (listener as DispatchListener).onVersionChanged(version)
                                }
                                continue
                            }
                            for (listener in dispatch.listeners) {
                                (listener as DispatchListener).onSubVersionChanged(version.screenId, version)
                            }
                        }
                    } else {
                        // oldToken is null when result itself is null.
                        val oldToken = result?.second as EnvToken?
                        val changed = "DispatchManager~ fetchEnvInfo changed: $oldToken -> ${dispatch.mEnvToken}"
                        if (Utils.isLoggable()) {
                            Utils.logError("dispatch", null, changed, null)
                        }
                        // The saved version entry is removed and the current token is written in
                        // its place. A forced refresh with the reason string is then scheduled
                        // 5000 ms later.
                        KeyValueStore.remove(dispatch.configStore, arrayOf("dispatch_version_2"))
                        val store = dispatch.configStore
                        store.put("dispatch_env_token", store.adapter(EnvToken.serializer()), dispatch.mEnvToken)
                        val refresh = UnaryCoreBridge(
                            1, dispatch, DispatchConfigStore::class.java, "forceRefresh",
                            "forceRefresh(Ljava/lang/String;)V", 0, 4
                        )
                        AppGlobals.mainLoop().postDelayed(FunctionArgTask(refresh, "init-lookup-nodes-change"), 5000L)
                    }
                }
                // These steps run on every path, errors included: mark the store inited, register
                // the screen and network listeners, then refresh with "did-init" and false.
                dispatch.markInited()
                ScreenManagers.get().addScreenListener(ScreenListenerAdapter(2, dispatch))
                NetCoreManager.getInstance().addListener(ApiListenerAdapter(4, dispatch))
                dispatch.refresh("did-init", false)
                return Unit
            }
            28 -> {
                val resource = p1 as Resource?
                val error = p2 as Throwable?
                val job = receiver as LoadJob
                // A job that has already finished ignores any later result.
                if (!job.isFinished()) {
                    // The state is set before the error check. A failed load therefore keeps that
                    // state and rethrows the Throwable out of invoke without stopping the timer,
                    // finishing or removing the job.
                    job.setState(2)
                    if (error != null) {
                        throw error
                    }
                    job.stopTimer()
                    job.finish("resource ok")
                    DownloadManager.removeJob(job.manager, job)
                    // Without an error the resource must be non-null. Every entry callback gets
                    // this same resource and the job's tracker, after the job has been removed
                    // from its manager.
                    val loaded = resource!!
                    for (entry in job.entries) {
                        val tracker = job.mTracker
                        entry.callback.onLoaded(entry.request, loaded, tracker)
                    }
                }
                return Unit
            }
            else -> {
                // Every kind without its own branch ends here and hands the receiver, the resource
                // and the error to LoadJob.onResourceLoaded.
                val resource = p1 as Resource?
                val error = p2 as Throwable?
                LoadJob.onResourceLoaded(receiver as LoadJob, resource, error)
                return Unit
            }
        }
    }
}
