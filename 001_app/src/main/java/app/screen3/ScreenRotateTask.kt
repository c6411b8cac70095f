/*
 * A Runnable that applies one rotation request in one of four ways chosen by mode: the display
 * rotation, the user_rotation setting, an unconditional display rotation, or the
 * persist.sys.hwrotation property. The first constructor always selects the property path; the
 * second takes the mode from the caller. Except in mode 2, each path reads the current value first
 * and writes and logs a change only when it differs.
 */
package app.screen3

import app.screen3.DeviceRotation as DefaultScreenRotator
import android.os.SystemProperties

import adb.ValbeRenClient
import adb.ServiceProxy
import adb.SettingsModule
import adb.SystemPropertiesModule
import adb.WindowManagerHolder
import app.core.TaskDispatcher
import app.runtime.AppGlobals
import com.dorsazo.data.ScreenInfo

class ScreenRotateTask : Runnable {
    val mode: Int
    val rotation: Int
    /**
     * target and extra hold different types depending on the constructor, and run casts them
     * according to mode, so a mode passed with mismatched objects fails with ClassCastException.
     */
    val target: Any
    val orientation: Int
    val extra: Any

    /**
     * On the property path, target is the rotator and extra is the properties module, the reverse
     * of the second constructor's layout.
     */
    constructor(rotation: Int, rotator: DefaultScreenRotator, orientation: Int, properties: SystemPropertiesModule) {
        mode = 3
        this.rotation = rotation
        target = rotator
        this.orientation = orientation
        extra = properties
    }

    constructor(proxy: ServiceProxy, rotation: Int, rotator: ScreenRotator, orientation: Int, mode: Int) {
        this.mode = mode
        target = proxy
        this.rotation = rotation
        extra = rotator
        this.orientation = orientation
    }

    override fun run() {
        when (mode) {
            0 -> {
                val h = target as WindowManagerHolder
                val currentRotation = h.displayRotation
                val rotator = extra as DefaultScreenRotator
                if (currentRotation == rotation) {
                    val msg = "ScreenManager~ rotateScreen[${rotator.screenName}]: same orientation:[${ScreenInfo.orientationName(orientation)}], no need rotate!"
                    if (AppGlobals.logger.isLoggable()) {
                        AppGlobals.logger.w("screen", null, msg, null)
                    }
                } else {
                    val msg = "ScreenManager~ rotateScreen[${rotator.screenName}] to: ${ScreenInfo.orientationName(orientation)}"
                    if (AppGlobals.logger.isLoggable()) {
                        AppGlobals.logger.w("screen", null, msg, null)
                    }
                    h.displayRotation = rotation
                }
            }

            1 -> {
                val h = target as SettingsModule
                val value = h.getSetting(1, "user_rotation")
                // A missing or non-numeric setting counts as 0, so a request for rotation 0 then
                // writes nothing.
                val currentRotation = value?.toIntOrNull() ?: 0
                val rotator = extra as DefaultScreenRotator
                if (currentRotation == rotation) {
                    val msg = "ScreenManager~ rotateScreen[${rotator.screenName}]: same orientation:[${ScreenInfo.orientationName(orientation)}], no need rotate!"
                    if (AppGlobals.logger.isLoggable()) {
                        AppGlobals.logger.w("screen", null, msg, null)
                    }
                } else {
                    val msg = "ScreenManager~ rotateScreen[${rotator.screenName}] to: ${ScreenInfo.orientationName(orientation)}"
                    if (AppGlobals.logger.isLoggable()) {
                        AppGlobals.logger.w("screen", null, msg, null)
                    }
                    // The setting is stored as text, e.g. rotation 2 as "2", which matches how it
                    // is parsed back when read.
                    h.putSetting(1, "user_rotation", rotation.toString())
                }
            }

            2 -> {
                val h = target as WindowManagerHolder
                h.displayRotation = rotation
                val name = (extra as ModelRotateScreen).screenName
                val msg = "ScreenManager~ rotateScreen[$name] to: ${ScreenInfo.orientationName(orientation)}"
                if (AppGlobals.logger.isLoggable()) {
                    AppGlobals.logger.w("screen", null, msg, null)
                }
            }

            else -> {
                // The comparison uses decimal text, e.g. rotation 1 matches only "1"; the display
                // rotation itself is not checked on this path.
                val sameRotation = SystemProperties.get("persist.sys.hwrotation") == rotation.toString()
                val p = target as DefaultScreenRotator
                if (sameRotation) {
                    val msg = "ScreenManager~ rotateScreen[${p.screenName}]: same orientation:[${ScreenInfo.orientationName(orientation)}], no need rotate!"
                    if (AppGlobals.logger.isLoggable()) {
                        AppGlobals.logger.w("screen", null, msg, null)
                    }
                } else {
                    val orientationValue = rotation.toString()
                    (extra as SystemPropertiesModule).setProperty("persist.sys.hwrotation", orientationValue)
                    val msg = "ScreenManager~ rotateScreen[${p.screenName}] to: ${ScreenInfo.orientationName(orientation)}"
                    if (AppGlobals.logger.isLoggable()) {
                        AppGlobals.logger.w("screen", null, msg, null)
                    }
                    // After the property is written, a TaskDispatcher for the rotator runs once
                    // the client is connected.
                    ValbeRenClient.runWhenConnected(TaskDispatcher(14, p))
                }
            }
        }
    }
}
