package app

import android.content.pm.PackageManager
import app.runtime.AppGlobals

/**
 * The build's distribution channel ("brand-a", "docker", "ka-global", ...), read once from the
 * application meta-data UMENG_CHANNEL of the manifest; "" when the build names none.
 */
object AppConfig {
    @JvmStatic
    val channel: String by lazy {
        try {
            val context = AppGlobals.getAppContext()
            val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            info.metaData?.get("UMENG_CHANNEL")?.toString() ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
