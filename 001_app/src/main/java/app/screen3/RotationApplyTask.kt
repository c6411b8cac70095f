package app.screen3

import adb.SystemPropertiesModule
import adb.WindowManagerHolder

/**
 * Rotation for the models that keep it in persist.sys.orientation (degrees) and apply it through the
 * window manager (rotation id): run once the shell service is up.
 */
class RotationApplyTask(val degrees: String, val rotationId: Int, val displayRotation: Int) : Runnable {
    override fun run() {
        SystemPropertiesModule.getInstance().setProperty("persist.sys.orientation", degrees)
        if (WindowManagerHolder.getInstance().displayRotation != displayRotation) {
            WindowManagerHolder.getInstance().setDisplayRotation(rotationId)
        }
    }
}

/**
 * Writes one rotation property once the shell service is up; kind 2 = persist.sys.rotate (the
 * rotation id as text).
 */
class RotatePropTask(val kind: Int, val value: String, val rotator: ScreenRotator) : Runnable {
    override fun run() {
        val key = when (kind) {
            2 -> "persist.sys.rotate"
            else -> "persist.sys.hwrotation"
        }
        SystemPropertiesModule.getInstance().setPropertyIfChanged(key, value)
    }
}
