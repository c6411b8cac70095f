/*
 * A callable function reference whose kind, fixed at construction, selects which action invoke
 * performs on its receiver, cast to the type that action needs. Kinds 0 and 4 refresh the LAN IP,
 * 1 loads stored screen data and hands it to didInited, 2 applies the system config, and 3 opens
 * the unbind UI when no callback from the launcher package is registered. Kinds 5 to 8 check the
 * unbind UI, 9 and 10 delete capture files, 11 and 12 check for network changes, and any other
 * kind destroys a Process. A receiver of the wrong type makes the cast throw.
 */
package app.screen3

import android.content.pm.PackageManager
import android.os.RemoteException
import app.core.ModuleManager
import app.capture.ScreenRecordCleaner
import app.capture.ScreenShotCleaner
import app.capture.ScreenShotFilter
import app.job.FunctionArgTask
import app.netcore.NetCore
import app.network.NetworkChangeWorkaround
import app.runtime.AppGlobals
import app.binding.ParcelDecoder as Tools
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import kotlin.jvm.internal.FunctionReference

class ScreenTaskRef(arity : Int, r : Any?, c : Class<*>, fn : String, sig : String, flags : Int, v : Int) : FunctionReference(arity, r, c, fn, sig, flags), () -> Any? {
    val kind = v

    override fun invoke() {
        when (kind) {
            0 -> (receiver as ScreenManager).refreshLanIp()
            1 -> {
                val screenM = receiver as ScreenManager
                try {
                    val ps = screenM.storage
                    var initInfo = ps.read("screen_info", ScreenInfo.serializer())
                    // The raw screen JSON is kept so screen_info can be rebuilt from it when the
                    // parse version is old.
                    val initInfoJson = ps.getString("screen_string")
                    val lanIp = ps.getString("screen_lan_ip")
                    val networkType = ps.getString("screen_network_type3")
                    // A stored "true" gives true, any other stored string gives false, and an
                    // absent key gives null.
                    val forceRotate = ps.getString("screen_force_support_rotate")?.let { it == "true" }
                    val configInfo = ps.read("screen_config_info", ConfigInfo.serializer())
                    // A missing or non-numeric version counts as 0, so that data is migrated.
                    val parseVersion = ps.getString("screen_parse_version")?.toIntOrNull() ?: 0
                    // Example: a stored "2" re-parses screen_string into screen_info, while "3" or
                    // higher keeps the stored screen_info. The version is written as "3" even when
                    // there is no JSON or parsing fails, so later loads skip this step.
                    if (parseVersion < 3) {
                        if (initInfoJson != null) try {
                            initInfo = ScreenInfoParser.parse(NetCore.get(), initInfoJson).info
                            ps.putObject("screen_info", ScreenInfo.serializer(), initInfo)
                        } catch (ex : Throwable) {}
                        ps.putString("screen_parse_version", "3")
                    }
                    // didInited runs on the API scope with every value read here; a null
                    // configInfo or forceRotate is passed on as is.
                    InitData(initInfoJson, initInfo, lanIp, networkType, forceRotate, configInfo).let { initData ->
                        AppGlobals.getApiScope().post(FunctionArgTask(screenM::didInited, initData))
                    }
                } catch (ex : Throwable) {
                    // The stack trace is printed first, since nothing runs after the process kills
                    // its own pid.
                    ex.printStackTrace()
                    // Kill the process when the stored screen data can't be loaded
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
            }
            2 -> (receiver as ScreenManager).applySystemConfig2()
            3 -> {
                // 直接检测外部拉起的窗口，检测失败，就拉起unbind
                val screenM = receiver as ScreenManager
                val module = ModuleManager.getLocalModule("screen")!! as ScreenService2
                // When the package is not installed the uid is -1, and then nothing is done.
                val uid = try {
                    AppGlobals.getAppContext().packageManager.getApplicationInfo("com.acme.normal.launch", 0).uid
                } catch (ex : PackageManager.NameNotFoundException) {
                    -1
                }
                if (uid != -1) {
                    var has = false
                    val callbacks = module.callbacks
                    // beginBroadcast returns the number of registered callbacks; a callback counts
                    // as present when its cookie holds the package's uid.
                    for (i in 0 until callbacks.beginBroadcast()) {
                        try {
                            callbacks.getBroadcastItem(i)!!
                            if ((callbacks.getBroadcastCookie(i) as CallbackCookie).uid == uid) {
                                has = true
                            }
                        } catch (ex : RemoteException) {}
                    }
                    // Closes the broadcast opened by beginBroadcast, after every index has been
                    // checked.
                    callbacks.finishBroadcast()
                    // With a matching callback only a debug line is written; otherwise the unbind
                    // UI is opened.
                    if (has) {
                        if (Tools.isDebugEnabled()) {
                            Tools.logDebug("screen", null, "ScreenManager~ launcher2Died: already alive...", null)
                        }
                    } else {
                        if (Tools.isDebugEnabled()) {
                            Tools.logDebug("screen", null, "ScreenManager~ launcher2Died: try to open unbind ui...", null)
                        }
                        screenM.openUnbindUi2()
                    }
                }
            }
            4 -> (receiver as ScreenManager).refreshLanIp()
            5, 6, 7, 8 -> ScreenManager.checkUnbindUiOpened2(receiver as ScreenManager)
            9 -> {
                // The bare cast only checks the receiver type; the files come from the app's
                // filesDir through ScreenRecordCleaner.FILE_FILTER.
                receiver as ScreenRecordCleaner
                // listFiles returns null when the directory can't be listed, and then the cleanup
                // is skipped.
                AppGlobals.getAppContext().filesDir.listFiles(ScreenRecordCleaner.FILE_FILTER)?.let { fs ->
                    if (fs.isNotEmpty()) {
                        for (f in fs) {
                            // A failed delete is logged as a warning and the loop goes on with the
                            // next file.
                            if (!f.delete()) {
                                Tools.logWarn("base", null, "ScreenRecordHandler~ can't delete $f", null)
                            }
                        }
                    }
                }
            }
            10 -> {
                receiver as ScreenShotCleaner
                AppGlobals.getAppContext().filesDir.listFiles(ScreenShotFilter.FILTER)?.let { fs ->
                    for (f in fs) {
                        // The delete result is ignored, so each matching file is logged at debug
                        // level whether or not it was removed.
                        f.delete()
                        val msg = "clearup-delete: $f"
                        if (Tools.isDebugEnabled()) {
                            Tools.logDebug("ScreenShot", null, msg, null)
                        }
                    }
                }
            }
            11 -> (receiver as NetworkChangeWorkaround).checkNetworkChange()
            12 -> (receiver as NetworkChangeWorkaround).checkNetworkChange()
            else -> (receiver as Process).destroy()
        }
    }
}
