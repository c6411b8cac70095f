/*
 * Rotates the screen on models whose name starts with "st-tx3288-". The requested orientation is
 * corrected for the flip-screen and 180-flip system properties and mapped to a degree string. A
 * RotateTask runs on the worker loop only when persist.sf.hwrotation differs from that string.
 * Each rotate also calls the window manager module, cancels the pending check and starts a new
 * one. checkOrientation and pendingCheckRotation then repeat every 10 seconds through the API
 * scope while the default display does not report rotation 0, setting the player's orientation and
 * killing it below a version threshold.
 */
package app.screen3

import android.os.Build
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemProperties
import android.view.Surface
import android.view.WindowManager
import adb.RuntimeModule
import app.job.FunctionTask
import adb.WindowManagerHolder
import ipc.InstallCallback as IWindowManagerModule
import ipc.WindowLayoutBuilder
import ipc.WindowManagerModuleProxy
import app.job.FunctionArgTask
import app.player.PlayerConfig
import app.runtime.AppGlobals
import app.binding.ParcelDecoder as Tools
import com.dorsazo.data.ScreenInfo

@Suppress("ClassName")
class Tx3288Rotation : ScreenRotator("\u5f64\u51743288") {
    companion object {
        private const val KEY_ROTATION = "persist.sf.hwrotation"
        private const val TX3288_ORIENTATION_0 = "0"
        private const val TX3288_ORIENTATION_90 = "90"
        private const val TX3288_ORIENTATION_180 = "180"
        private const val TX3288_ORIENTATION_270 = "270"
    }
    /**
     * The last scheduled delayed check, kept so the next rotate can cancel it;
     * pendingCheckRotation clears it when it runs.
     */
    var pendingCheck : FunctionArgTask? = null
    /**
     * Both check methods read the default display's orientation from this.
     */
    val windowManager = AppGlobals.getAppContext().getSystemService("window") as WindowManager

    /**
     * Orientations 3 and 4 get layoutMode 2, and every orientation is reported as handled.
     */
    override fun tryHandle(builder : WindowLayoutBuilder, v : Int) : Boolean {
        if (v == 3 || v == 4) {
            builder.layoutMode = 2
        }
        return true
    }
    override fun getRotatorName() = "model.startsWith(st-tx3288-)"
    /**
     * Case-sensitive prefix match on the model.
     */
    override fun supportsRotation() = Build.MODEL.startsWith("st-tx3288-", false)
    override fun rotate(v : Int) {
        val isFlipScreen = SystemProperties.getInt("persist.sys.screentype", 0) == 1
        val isFlip180 = SystemProperties.getInt("persist.sys.fliphv", 0) == 1
        // With neither flag v is kept. Flip screen alone swaps 1 with 3 and 2 with 4, both flags
        // swap 1 with 4 and 2 with 3, and the 180 flag alone swaps 1 with 2 and 3 with 4. Example:
        // with flip screen only, v = 2 becomes 4 and then "90". In the remapped cases values
        // outside 1..4 become 0, which maps to "0".
        val trueTarget = if (!isFlipScreen && !isFlip180) v else if (!isFlip180) when (v) {
            1 -> 3
            2 -> 4
            3 -> 1
            4 -> 2
            else -> 0
        } else if (isFlipScreen) when (v) {
            1 -> 4
            2 -> 3
            3 -> 2
            4 -> 1
            else -> 0
        } else when (v) {
            1 -> 2
            2 -> 1
            3 -> 4
            4 -> 3
            else -> 0
        }
        val targetOrientation = when (trueTarget) {
            1 -> TX3288_ORIENTATION_0
            2 -> TX3288_ORIENTATION_270
            3 -> TX3288_ORIENTATION_180
            4 -> TX3288_ORIENTATION_90
            else -> TX3288_ORIENTATION_0
        }
        // Call the shell's window manager module
        (WindowManagerHolder.getInstance().service as IWindowManagerModule?)?.let { module ->
            try {
                val proxy = module as WindowManagerModuleProxy
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken("ashy.earl.valberen.module.IWindowManagerModule")
                    proxy.remote.transact(2, data, reply, 0)
                    reply.readException()
                    reply.readInt()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            } catch (ex : RemoteException) {}
        }
        // The earlier check is cancelled first, so only the one scheduled by checkOrientation
        // below stays pending.
        pendingCheck?.cancel()
        // checkOrientation gets the requested v, not the flag-corrected value.
        checkOrientation(v)
        // When the property already equals the target degrees no RotateTask is posted; an unset
        // property reads as "" and never matches.
        if (SystemProperties.get(KEY_ROTATION, "") == targetOrientation) {
            "ScreenManager~ rotateScreen[$screenName]: same orientation:[${ScreenInfo.orientationName(v)}], no need rotate!".let { msg ->
                if (Tools.isDebugEnabled()) {
                    Tools.logDebug("screen", null, msg, null)
                }
            }
        } else {
            "ScreenManager~ rotateScreen[$screenName] to: ${ScreenInfo.orientationName(v)}".let { msg ->
                if (Tools.isDebugEnabled()) {
                    Tools.logDebug("screen", null, msg, null)
                }
            }
            // RotateTask gets the degree string, the requested v and this rotator.
            AppGlobals.getWorkerLoop().post(FunctionTask { RotateTask(RuntimeModule.getInstance(), targetOrientation, v, this).run() })
        }
    }
    /** The delayed re-check: only while the display still does not follow. */
    fun pendingCheckRotation(v : Int) {
        pendingCheck = null
        // Once the display reports ROTATION_0, no further check is scheduled and the repetition
        // ends.
        if (windowManager.defaultDisplay.orientation != Surface.ROTATION_0) {
            checkOrientation(v)
        }
    }

    fun checkOrientation(v : Int) {
        if (windowManager.defaultDisplay.orientation != Surface.ROTATION_0) {
            "ScreenManager~ rotateScreen[$screenName]: orientation not match[${ScreenInfo.orientationName(v)}], try to fix it!".let { msg ->
                if (Tools.isDebugEnabled()) {
                    Tools.logWarn("screen", null, msg, null)
                }
            }
            try {
                // Older players get the orientation set and are restarted
                if (AppGlobals.getAppContext().packageManager.getPackageInfo("com.dorsazo.player", 0).versionCode >= 30057600) {
                    return
                }
                PlayerConfig.setOrientation(v)
                // Any failure here or above, including the player package not being installed, is
                // caught and printed, and scheduling continues.
                RuntimeModule.getInstance().runShellCommand("busybox1.11 killall com.dorsazo.player")
            } catch (ex : Throwable) {
                ex.printStackTrace()
            }
        }
        // Every call that gets this far schedules pendingCheckRotation 10000 ms later and stores
        // the task so rotate can cancel it.
        val task = FunctionArgTask(::pendingCheckRotation, v)
        AppGlobals.getApiScope().postDelayed(task, 10000L)
        pendingCheck = task
    }
}
