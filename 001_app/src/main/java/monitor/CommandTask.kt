package monitor

import adb.SystemPropertiesModule
import app.binding.ParcelDecoder
import com.dorsazo.api.CmdHandler

/**
 * Work run once the shell service is up (ValbeRenClient.runWhenConnected) or on a pool thread,
 * picked by kind:
 * - 4: a rotation by orientation name: first = SystemPropertiesModule, second = the name
 *   ("landscape", "portrait", ...), third = the rotator; writes persist.sys.screenorientation.
 * - 5: a rotation by degrees: first = SystemPropertiesModule, second = "0"/"90"/"180"/"270";
 *   writes persist.sys.hwrotation.
 * - 6: a remote shell command: first = the CmdHandler, second = its RunContext, third = the params.
 */
class CommandTask(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            4 -> {
                val props = first as SystemPropertiesModule
                val ok = props.setProperty("persist.sys.screenorientation", second as String)
                log("screenorientation -> $second: $ok")
            }
            5 -> {
                val props = first as SystemPropertiesModule
                val ok = props.setProperty("persist.sys.hwrotation", second as String)
                log("hwrotation -> $second: $ok")
            }
            6 -> {
                val ctx = second as CmdHandler.RunContext
                try {
                    @Suppress("UNCHECKED_CAST")
                    (first as CmdHandler).handleCmdInner(ctx, CmdHandler.Params(third as Array<String>))
                } catch (e: Throwable) {
                    ctx.postError("Command failed: " + e.message)
                }
            }
            else -> throw IllegalArgumentException("CommandTask: unknown kind $kind")
        }
    }

    private fun log(msg: String) {
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("screen", null, "ScreenManager~ rotateScreen: $msg", null)
        }
    }
}

/**
 * Rotation through two properties, run once the shell service is up; picked by kind:
 * - 1: HDMI panels: first = SystemPropertiesModule, second = the default rotation id
 *   (persist.sf.default_rotation), third = the HDMI orientation name (persist.demo.hdmirotation).
 * - 2: first = SystemPropertiesModule, second = degrees (persist.sf.hwrotation), third = the
 *   rotation id (persist.sys.rotation).
 */
class UrgentTask(
    @JvmField val props: SystemPropertiesModule,
    @JvmField val second: String,
    @JvmField val third: String,
    @JvmField val rotator: Any?,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                props.setPropertyIfChanged("persist.sf.default_rotation", second)
                props.setPropertyIfChanged("persist.demo.hdmirotation", third)
            }
            else -> {
                props.setPropertyIfChanged("persist.sf.hwrotation", second)
                props.setPropertyIfChanged("persist.sys.rotation", third)
            }
        }
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("screen", null, "ScreenManager~ rotateScreen: $second/$third (kind $kind)", null)
        }
    }
}
