package app.recovery

import app.binding.ParcelDecoder
import app.core.RecoveryHelper
import app.data.ApkInfo
import app.pkg3.InstallException
import app.pkg3.InstallListener2

/**
 * Hears the install of a bundled apk; kind fixes the owner's type. 5: RecoveryHelper installing
 * the recovery app: once installed the recovery service is started, a failure is handed to
 * onLoadFailed.
 */
class RecoveryCallback(@JvmField val kind: Int, @JvmField val owner: Any, @JvmField val apk: ApkInfo) : InstallListener2 {
    override fun onStatus(str: String) {
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("app", null, "RecoveryHelper~ install ${apk.pkg}: $str", null)
        }
    }

    override fun onSuccess() {
        when (kind) {
            5 -> (owner as RecoveryHelper).startIfNeeded()
        }
    }

    override fun onFailure(installException: InstallException) {
        when (kind) {
            5 -> {
                installException.printStackTrace()
                (owner as RecoveryHelper).onLoadFailed()
            }
        }
    }
}
