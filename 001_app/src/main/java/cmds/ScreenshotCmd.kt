package cmds

import app.capture.ScreenShotCleaner
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.module.shell.ShellData
import java.io.File

/**
 * "screenshot" captures the screen as png (screencap) and sends it back. The shots are kept as
 * files/screenshot_*; cleaner drops them at startup (through app.capture.ScreenShotCleaner).
 */
class ScreenshotCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val file = File(AppGlobals.appContext.filesDir, "screenshot_${System.currentTimeMillis()}.png")
        val out = runProcess(listOf("screencap", "-p", file.absolutePath), 20_000L)
        if (!file.exists() || file.length() == 0L) {
            context.error("screenshot failed: $out")
            return
        }
        context.logWithData("screenshot: ${file.name}", ShellData(file))
    }

    class Cleaner {
        private val shots = ScreenShotCleaner()

        fun clearupScreenshot() = shots.clearup()
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("screenshot", "Take a screenshot", "screenshot (no args)")

        @JvmField
        val cleaner = Cleaner()
    }
}
