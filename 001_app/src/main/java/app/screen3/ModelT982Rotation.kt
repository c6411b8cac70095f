/*
 * Rotates the screen for a single device model. rotate first compares the requested orientation
 * with the window manager's current display rotation. Only when they differ does it log the change
 * at debug level and queue applyOrientation on the worker loop. isSameOrientation turns
 * orientation codes into display rotations for that comparison.
 */
package app.screen3

import android.os.Build
import app.job.FunctionTask
import app.runtime.AppGlobals
import adb.WindowManagerHolder
import app.binding.ParcelDecoder as Tools
import com.dorsazo.data.ScreenInfo

@Suppress("ClassName")
class ModelT982Rotation(name : String) : NormalRotator(name) {
    override fun getRotatorName() = "model.in(Dorsazo_T982)"
    /**
     * Exact, case-sensitive match on the device model; every other model reports no rotation
     * support.
     */
    override fun supportsRotation() = Build.MODEL == "Dorsazo_T982"
    override fun rotate(v : Int) {
        // An orientation already on the display is ignored, so repeated calls with the same value
        // queue nothing.
        if (!isSameOrientation(v)) {
            val newOrientation = ScreenInfo.orientationName(v)
            "ScreenManager~ rotateScreen[$screenName] to: $newOrientation".let { msg ->
                if (Tools.isDebugEnabled()) {
                    Tools.logDebug("screen", null, msg, null)
                }
            }
            // The rotation is handed to the worker loop, so this method returns before it completes.
            AppGlobals.getWorkerLoop().post(FunctionTask { applyOrientation(v) })
        }
    }

    /** The window manager already shows orientation v (1..4 -> rotation 0, 3, 2, 1). */
    private fun isSameOrientation(v: Int): Boolean {
        // Example: v = 2 maps to rotation 3, so rotate(2) does nothing while displayRotation is 3.
        // Any value other than 2, 3 or 4, including 0, is compared against rotation 0.
        val rotation = when (v) {
            2 -> 3
            3 -> 2
            4 -> 1
            else -> 0
        }
        return WindowManagerHolder.getInstance().displayRotation == rotation
    }
}
