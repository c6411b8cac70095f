/*
 * Receives one package-delete result, which the constructor routes one of two ways. Mode 0 logs
 * the result and releases a thread waiting on the ConditionVariable. Mode 1 tells the shell sender
 * the package was uninstalled. The reported name is the one given to the constructor.
 */
package monitor

import adb.PackageDeleteObserver
import android.os.ConditionVariable
import app.binding.ParcelDecoder
import app.job.MessageLoop
import app.shell.LogSender

class UninstallObserver: PackageDeleteObserver {
    val packageName: String
    val completion: Any
    val mode: Int
    constructor(p: String, l: LogSender) {
        mode = 1
        packageName = p
        completion = l
    }

    constructor(p: String, c: ConditionVariable, lp: MessageLoop) : super(lp) {
        mode = 0
        packageName = p
        completion = c
    }
    override fun onPackageDeleteResult(code: Int, basePackageName: String, msg: String?) {
        when (mode) {
            0 -> {
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logWarning(
                        "PackageDamage",
                        null,
                        "fixDamaged[$packageName] uninstall rst: $code/$msg",
                        null
                    )
                }
                (completion as ConditionVariable).open()
            }
            1 -> {
                (completion as LogSender).info("Package [$packageName] uninstalled!"); }
        }
    }
}
