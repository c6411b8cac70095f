/*
 * Supplies the lazy values of AppGlobals. Each shared instance picks by index one value to build:
 * a named message loop, the main-thread loop, the debuggable flag or the package name. Every
 * invoke builds anew, so it is AppGlobals' lazy wrappers that make each happen once.
 */
package app.runtime

import android.content.pm.ApplicationInfo
import android.os.Looper
import app.job.MessageLoop

class ConfigSupplier(
    private val index: Int,
) : () -> Any {
    companion object {
        val mainLooperSource = ConfigSupplier(5)
        val fileSource = ConfigSupplier(3)
        val apiSource = ConfigSupplier(0)
        val dbSource = ConfigSupplier(2)
        val bgSource = ConfigSupplier(1)
        val packageNameSource = ConfigSupplier(6)
        val debuggableSource = ConfigSupplier(4)
    }

    override fun invoke(): Any =
        when (index) {
            0 -> MessageLoop.create("api")
            1 -> MessageLoop.create("bg")
            2 -> MessageLoop.create("db")
            3 -> MessageLoop.create("file")
            4 -> (AppGlobals.appCxt.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            5 -> MessageLoop.forLooper(Looper.getMainLooper())!!
            else -> AppGlobals.appCxt.packageName
        }
}
