/*
 * Rotates screens on a fixed set of device models. Orientation codes are mapped to a rotation
 * index, which is then applied either directly to the window manager on one model and build, or by
 * a broadcast carrying the index.
 */
package app.screen3

import android.content.Intent
import android.os.Build

import adb.ValbeRenClient
import adb.WindowManagerHolder
import app.json2.Supplier
import app.runtime.AppGlobals
import com.dorsazo.data.ScreenInfo

class ModelRotateScreen(screenName: String) : ScreenRotator(screenName) {
    override fun rotate(orientation: Int) {
        // Maps the screen orientation to the rotation value the device expects
        val index = when (orientation) {
            // E.g. orientation 2 gives 3 and orientation 4 gives 1; unknown codes fall back to 0.
            1 -> 0
            2 -> 3
            3 -> 2
            4 -> 1
            else -> 0
        }
        if (Build.MODEL == "p212" && Build.VERSION.INCREMENTAL == "3.2.2") {
            val screenController = WindowManagerHolder.getInstance()
            // Mode 2 of ScreenRotateTask sets the display rotation unconditionally, once the
            // client is connected.
            ValbeRenClient.runWhenConnected(ScreenRotateTask(screenController, index, this, orientation, 2))
        } else {
            val intent = Intent()
            intent.setAction("com.android.rotationScreen.show")
            intent.putExtra("rotation", index)
            AppGlobals.appContext.sendBroadcast(intent)
            val name = ScreenInfo.orientationName(orientation)
            val msg = "ScreenManager~ rotateScreen[${screenName}] to: $name"
            if (AppGlobals.logger.isLoggable()) {
                AppGlobals.logger.w("screen", null, msg, null)
            }
        }
    }

    override fun isRotationSupported(): Boolean {
        // Rotation is unsupported only on p212 when the lazily computed flag is true; the flag is
        // computed once and must be a Boolean.
        return !(Build.MODEL == "p212" && hwModelFlag.value as Boolean)
    }

    override fun supportsRotation(): Boolean {
        return Build.MODEL in arrayOf("p212", "st-p212-01", "st-s912-01")
    }

    override fun getRotatorName(): String {
        return "model.in(p212, st-p212-01, st-s912-01)"
    }

    companion object {
        val hwModelFlag = lazy(Supplier(6))
    }
}
