/*
 * Receives one package-install result and passes it back in one of two ways, chosen by the
 * constructor. Mode 0 records a failure message in a shared reference and then releases a thread
 * waiting on a ConditionVariable. Mode 1 logs through a ServiceApi, closes the install file
 * descriptor and replies to an IPC callback. The untyped fields hold the objects for the active
 * mode and are cast back in onInstallResult.
 */
package monitor

import adb.PackageInstallObserver
import android.os.ConditionVariable
import android.os.ParcelFileDescriptor
import app.binding.ParcelDecoder
import app.job.MessageLoop
import app.openapi.ServiceApi
import app.util4.Closer
import ipc.IpcCallback
import kotlin.jvm.internal.Ref

class InstallObserver: PackageInstallObserver {
    val target: Any
    val holder: Any
    val callback: Any
    val mode: Int

    constructor(obj: ServiceApi, pkg: ParcelFileDescriptor, cb: IpcCallback) {
        mode = 1
        target = obj
        holder = pkg
        callback = cb
    }

    constructor(p: String, r: Ref.ObjectRef<String>, c: ConditionVariable, lp: MessageLoop) : super(lp) {
        mode = 0
        target = p
        holder = r
        callback = c
    }

    override fun onInstallResult(code: Int, packageName: String?, msg: String?) {
        when(mode) {
            0 -> {
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logWarning("PackageDamage", null, "fixDamaged[${target as String}] install rst: $code/$msg", null)
                }
                // 1 表示安装成功
                if (code != 1) {
                    // Example: target "p", code -3 and msg "x" store "install-p-failed:-3-x", and
                    // on success the reference keeps the caller's value. The text is written
                    // before open(), so the released thread sees it.
                    val pkg = target
                    (holder as Ref.ObjectRef<String>).element = "install-$pkg-failed:$code-$msg"
                }
                (callback as ConditionVariable).open()
            }
            1 -> {
                (target as ServiceApi).log("install finish, pkg: $packageName, code: $code, msg: $msg", null)
                // The descriptor is closed before replying, whatever the code.
                ParcelDecoder.closeQuietly(holder as ParcelFileDescriptor)
                if (code == 1) {
                    (callback as IpcCallback).onResult(null, null)
                } else {
                    (callback as IpcCallback).onResult(Closer.bundleOf("code" to code), msg ?: "Install failed")
                }
            }
        }
    }
}
