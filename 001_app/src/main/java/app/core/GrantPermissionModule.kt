/*
 * Finds the permissions the app requested but does not hold, and splits them into dangerous ones
 * and the rest. init and checkPermission2 queue checkPermission on mainQueue, which is the api
 * scope. checkPermission posts both groups toward finishCheckPermission on workQueue, the main
 * scope. Only finishGrantPermission marks the module inited.
 */
package app.core

import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.Process
import app.binding.BoundFunction
import app.binding.ParcelDecoder
import app.bridge.CallbackBridge
import app.bridge.ImCallbackAdapter
import app.job.FunctionArgTask
import app.runtime.AppGlobals
import app.runtime.BaseModule
import com.dorsazo.server.ui.GrantPermissionActivity

class GrantPermissionModule : BaseModule() {

    val packageManager = AppGlobals.appContext.packageManager
    val mainQueue = AppGlobals.apiScope
    val workQueue = AppGlobals.mainScope

    /**
     * 检查缺少的权限，完成后回调finishCheckPermission方法
     */
    fun checkPermission(ignorePermissions: List<String>) {
        val pm = packageManager
        val pkgName = AppGlobals.getPackageName()
        val info = try {
            pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS)
        } catch (e: PackageManager.NameNotFoundException) {
            // If the app's own package cannot be found, the error is rethrown as an unchecked
            // exception and no result is posted.
            throw RuntimeException(e)
        }
        val missingPermissions = ArrayList<String>()
        val context = AppGlobals.appContext
        // A null requested list means nothing is missing. Names in ignorePermissions are never
        // reported, even when they are not granted.
        for (permission in info.requestedPermissions ?: emptyArray()) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED && permission !in ignorePermissions
            ) {
                missingPermissions.add(permission)
            }
        }
        // 排除系统权限
        val device = ArrayList<String>()
        for (permission in missingPermissions) {
            try {
                val permInfo = pm.getPermissionInfo(permission, 0)
                // Permissions without the dangerous protection bit, and names the system does not
                // know, move to the second group. For example, an ungranted dangerous permission
                // stays missing, while an unknown name lands in device.
                if ((permInfo.protectionLevel and PermissionInfo.PROTECTION_DANGEROUS) == 0) {
                    device.add(permission)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                device.add(permission)
            }
        }
        missingPermissions.removeAll(device)
        // The posted task names finishCheckPermission and passes the missing dangerous names first
        // and the other names second, both copied to arrays.
        workQueue.post(
            BoundFunction(
                CallbackBridge(
                    2, this, GrantPermissionModule::class.java, "finishCheckPermission",
                    "finishCheckPermission([Ljava/lang/String;[Ljava/lang/String;)V", 0, 9
                ), missingPermissions.toTypedArray(), device.toTypedArray(), 1
            )
        )
    }


    /**
     * Does the same as init, but with an ignore list supplied by the caller.
     */
    fun checkPermission2(ignorePermissions: List<String>) {
        val task = FunctionArgTask(
            ImCallbackAdapter(
                1, this, GrantPermissionModule::class.java, "checkPermission",
                "checkPermission(Ljava/util/List;)V", 0, 18
            ), ignorePermissions
        )
        mainQueue.post(task)
    }

    /** The shell grant got every required permission (posted from CallbackBridge kind 10): done. */
    fun finishGrantPermission() {
        ParcelDecoder.debug("app", "GrantPermissionModule~ finishGrantPermission, inited!")
        markInited()
    }

    // 当前Activity
    var activity: GrantPermissionActivity? = null

    var grantedPermissions: Array<String>? = null

    override fun init() {
        ParcelDecoder.debug("app", "GrantPermissionModule~ init...")
        val task = FunctionArgTask(
            ImCallbackAdapter(
                1, this, GrantPermissionModule::class.java, "checkPermission",
                "checkPermission(Ljava/util/List;)V", 0, 19
            ),
            emptyList<String>()
        )
        mainQueue.post(task)
    }

    companion object {
        /**
         * A single lazily created instance is shared by all callers of instance.
         */
        val instance by lazy { GrantPermissionModule() }
    }
}
