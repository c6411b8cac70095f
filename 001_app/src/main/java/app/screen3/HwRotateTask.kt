/*
 * Applies a hardware rotation by comparing both the persist.sys.hwrotation property and the
 * display rotation with the requested rotation. The change is skipped with a log only when both
 * already match. Otherwise the property is written through the properties module, the display
 * rotation is set, and the change is logged. Both mode branches do the same work.
 */
package app.screen3

import app.screen3.DeviceRotation as DefaultScreenRotator
import android.os.SystemProperties

import adb.SystemPropertiesModule
import adb.WindowManagerHolder
import app.runtime.AppGlobals
import com.dorsazo.data.ScreenInfo

/**
 * screen must be a DeviceRotation, since run casts it to read its screenName.
 */
class HwRotateTask(
    val screenController: WindowManagerHolder,
    val rotation: Int,
    val screen: ScreenRotator,
    val orientation: Int,
    val properties: SystemPropertiesModule,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val currentRotation = SystemProperties.get("persist.sys.hwrotation")
                val currentDisplayRotation = screenController.displayRotation
                // The property is read as a string, so rotation is compared as its decimal text:
                // rotation 3 matches only "3".
                val samePropertyRotation = currentRotation == rotation.toString()
                val p3 = screen as DefaultScreenRotator
                // E.g. property "3" with display rotation 1, for a requested rotation 3, fails
                // this test, so both values are written again.
                if (samePropertyRotation && currentDisplayRotation == rotation) {
                    val msg = "ScreenManager~ rotateScreen[${p3.screenName}]: same orientation:[${ScreenInfo.orientationName(orientation)}], no need rotate!"
                    // The message is built whether or not the logger accepts it; only the write is
                    // gated.
                    if (AppGlobals.logger.isLoggable()) {
                        AppGlobals.logger.w("screen", null, msg, null)
                    }
                } else {
                    properties.setProperty("persist.sys.hwrotation", rotation.toString())
                    screenController.displayRotation = rotation
                    val msg = "ScreenManager~ rotateScreen[${p3.screenName}] to: ${ScreenInfo.orientationName(orientation)}"
                    if (AppGlobals.logger.isLoggable()) {
                        AppGlobals.logger.w("screen", null, msg, null)
                    }
                }
            }

            else -> {
                val currentRotation = SystemProperties.get("persist.sys.hwrotation")
                val currentDisplayRotation = screenController.displayRotation
                val samePropertyRotation = currentRotation == rotation.toString()
                val p3 = screen as DefaultScreenRotator
                if (samePropertyRotation && currentDisplayRotation == rotation) {
                    val msg = "ScreenManager~ rotateScreen[${p3.screenName}]: same orientation:[${ScreenInfo.orientationName(orientation)}], no need rotate!"
                    if (AppGlobals.logger.isLoggable()) {
                        AppGlobals.logger.w("screen", null, msg, null)
                    }
                } else {
                    properties.setProperty("persist.sys.hwrotation", rotation.toString())
                    screenController.displayRotation = rotation
                    val msg = "ScreenManager~ rotateScreen[${p3.screenName}] to: ${ScreenInfo.orientationName(orientation)}"
                    if (AppGlobals.logger.isLoggable()) {
                        AppGlobals.logger.w("screen", null, msg, null)
                    }
                }
            }
        }
    }
}
