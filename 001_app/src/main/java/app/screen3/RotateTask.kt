package app.screen3

import adb.RuntimeModule
import adb.SystemPropertiesModule
import app.job.FunctionTask
import app.runtime.AppGlobals

/**
 * Tx3288 rotation: the panel angle goes to persist.sf.hwrotation ("0"/"90"/"180"/"270") through the
 * shell service, then the rotator checks on the main loop that the display follows.
 */
class RotateTask(
    val shell: RuntimeModule,
    val value: String,
    val orientation: Int,
    val rotator: Tx3288Rotation,
) : Runnable {
    override fun run() {
        SystemPropertiesModule.getInstance().setProperty("persist.sf.hwrotation", value)
        AppGlobals.getMainScope().post(FunctionTask { rotator.checkOrientation(orientation) })
    }
}
