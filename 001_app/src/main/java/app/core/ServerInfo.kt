package app.core

import app.runtime.AppGlobals

/** The server app's own version, as reports name it ("server_version"). */
object ServerInfo {
    /** The versionName of the installed server package, "" when it can't be read. */
    @JvmStatic
    val version: String by lazy {
        try {
            val context = AppGlobals.getAppContext()
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /** The versionCode of the installed server package, 0 when it can't be read. */
    @JvmStatic
    val versionCode: Long by lazy {
        try {
            val context = AppGlobals.getAppContext()
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } catch (e: Exception) {
            0L
        }
    }
}
