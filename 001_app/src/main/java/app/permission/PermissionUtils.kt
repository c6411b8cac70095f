package app.permission

import android.app.Activity
import compat.PermissionRequester

/** The runtime permission request GrantPermissionModule makes through its activity. */
object PermissionUtils {
    @JvmStatic
    fun request(activity: Activity, permissions: Array<String>) = PermissionRequester.requestPermissions(activity, permissions)
}
