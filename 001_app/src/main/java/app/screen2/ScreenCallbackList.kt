package app.screen2

import android.content.pm.PackageManager
import android.os.IInterface
import android.os.RemoteCallbackList
import app.runtime.AppGlobals
import app.job.FunctionTask
import app.screen3.ScreenManager
import app.screen3.CallbackCookie
import app.screen3.ScreenService2
import app.core.ModuleManager
import app.binding.ParcelDecoder as Tools

/**
 * Kind 0 adds a launcher-death check; other kinds keep only the default cleanup.
 */
class ScreenCallbackList(private val kind: Int) : RemoteCallbackList<IInterface>() {
  override fun onCallbackDied(ii: IInterface, cookie: Any?) {
    when (kind) {
      0 -> {
        super.onCallbackDied(ii, cookie)
        // When the launcher's callback dies, check whether the unbind UI is still opened
        val manager = ScreenManager.get()
        // The cookie is the registration's CallbackCookie (screen module) or the uid itself (legacy service).
        val uid = (cookie as? CallbackCookie)?.uid ?: cookie as Int
        (ModuleManager.getLocalModule("screen") as ScreenService2?)?.lock?.onDied(uid)
        // If the package is absent, no check is made.
        val targetInfo = try { manager.packageManager.getApplicationInfo("com.dorsazo.launch", 0) } catch (_: PackageManager.NameNotFoundException) { null }
        if (targetInfo != null && targetInfo.uid == uid) {
          if (Tools.logEnabled()) Tools.logI("screen", null, "ScreenManager~ launcher died, check unbind ui...", null)
          // The check is posted to the work runner instead of running inside the death callback.
          AppGlobals.workRunner().post(FunctionTask(manager::checkUnbindUiOpened))
        }
      }
      else -> {
        super.onCallbackDied(ii, cookie)
      }
    }
  }
}
