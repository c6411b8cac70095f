package app.console

import android.os.Build
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.server.report.PictureSettingChecker

/**
 * "aml-control <setting> <value>" sets a picture setting (bri, con, sat, hue, sha, bac, r, g, b)
 * on the Amlogic models that have a picture manager.
 */
class AmlControlCmd : BaseCommand("aml-control", "Set picture settings", "aml-control <setting> <value>",
    "setting: bri/con/sat/hue/sha/bac/r/g/b") {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        if (parser.positional.size != 2) {
            postHelp(context)
            return
        }
        if (Build.MODEL !in SUPPORTED_MODELS) {
            context.error("Unsupported model: ${Build.MODEL}")
            return
        }
        val value = parser.positional[1].toIntOrNull()
        if (value == null) {
            context.error("Wrong value: ${parser.positional[1]}")
            return
        }
        val ok = PictureSettingChecker(parser.positional[0], value, 1).invoke(null)
        if (ok == true) context.info("set ${parser.positional[0]} to $value") else context.error("set failed")
    }

    companion object {
        @JvmField
        val SUPPORTED_MODELS = arrayOf("Dorsazo_T963", "Dorsazo_T982")

        /** T963 goes through SystemControlManager, T982 through JalbeVia. */
        @JvmField
        val sLazyManager: Lazy<PictureControl> = lazy { app.im.ServiceFactory(4).invoke() as PictureControl }
    }
}
