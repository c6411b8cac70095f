/*
 * Runs one of three maintenance steps chosen by action, each fed by the single string argument.
 * Action 0 grants access through the package manager binder and then changes the state of one
 * fixed launcher component. Action 1 forwards the argument and the current user id to the activity
 * manager holder. Any other action either clears or writes an encrypted environment record in
 * settings. In the first two cases every remote or other failure is caught and at most logged, so
 * run returns normally.
 */
package app.core

import android.content.ComponentName
import android.os.RemoteException
import android.util.Base64
import adb.ActivityManagerHolder
import adb.HomeResolver
import adb.ServiceProxy
import adb.SettingsModule
import app.binding.ParcelDecoder
import app.netcore2.EnvChangeInfo
import app.netcore2.NetCoreManager
import app.json.JsonUtils
import ipc.PackageManagerModule
import ipc.PackageManagerProxy
import javax.crypto.Cipher
import kotlinx.serialization.json.Json

class MaintenanceTask(private val argument: String, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                val header =
                    "fixSetupPkgState[${argument}], unhide stm, disable launch activity"
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.onLogWarning("YumStmManager", null, header, null)
                }
                val pm =
                    HomeResolver.getInstance()
                val userId: Int = ParcelDecoder.getUserId()
                val binder = pm.binder as PackageManagerModule?
                if (binder != null && ServiceProxy.isVersionAtLeast(57)) {
                    try {
                        (binder as PackageManagerProxy).grantAtmAccess(userId)
                    } catch (localRemoteException: RemoteException) {
                    }
                }
                val cn = ComponentName.unflattenFromString("com.yum.atm/.activity.LauncherActivity")!!
                val localUserId: Int = ParcelDecoder.getUserId()
                // The binder is read again here rather than reusing the one above, so the
                // component change does not depend on the grant having been attempted.
                val localBinder = pm.binder as PackageManagerModule?
                if (localBinder != null) {
                    try {
                        (localBinder as PackageManagerProxy).setComponentState(
                            cn,
                            localUserId,
                        )
                    } catch (localRemoteException: RemoteException) {
                    }
                }
            }

            1 -> {
                val tip2 = argument
                try {
                    val userId: Int = ParcelDecoder.getUserId()
                    ActivityManagerHolder.getInstance().forwardEvent(userId, tip2)
                } catch (throwable: Throwable) {
                    // Any Throwable from the forward ends here and is only logged at verbose
                    // level, so this case never propagates a failure.
                    val e = "manual kill $tip2 failed: $throwable"
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.onLogVerbose("SystemManager", null, e, null)
                    }
                }
            }

            else -> {
                val ss = SettingsModule.getInstance()
                val tip = argument
                // An empty argument removes both settings and stops, so the key and the encrypted
                // record always disappear together.
                if (tip.length == 0) {
                    ss.deleteSetting("dorsazo_env_key")
                    ss.deleteSetting("dorsazo_env")
                    return
                }
                // The current time in milliseconds is written to the key setting first and is also
                // embedded in the record. For example, argument "beta" at 1234 ms gives key "1234"
                // and a record built from ("beta", "1234").
                val e: String = System.currentTimeMillis().toString()
                ss.putSetting(1, "dorsazo_env_key", e)
                val env = EnvChangeInfo(tip, e)
                val jsonText =
                    JsonUtils.getJsonParser(Json.Default).encodeToString(
                        EnvChangeInfo.serializer(), env
                    )
                // The UTF-8 JSON is encrypted with the cipher shared through NetCoreManager.
                // Base64 flag 3 combines NO_PADDING and NO_WRAP, so the stored text is a single
                // line with no trailing '='.
                val cipher: Cipher = NetCoreManager.mEncrypt
                val bytes = jsonText.toByteArray(Charsets.UTF_8)
                var encrypted: ByteArray? = null
                try {
                    encrypted = cipher.doFinal(bytes)
                } catch (throwable: Throwable) {
                    encrypted = null
                }
                val b = Base64.encodeToString(encrypted, 3)
                ss.putSetting(1, "dorsazo_env", b)
            }
        }
    }

}
