package cmds

import app.pkg2.AppUtils
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo
import java.io.File

/**
 * "clearup [--all]" deletes the files commands left in the shell temp dir; --all also empties the
 * app cache dir. ServerApp runs clearup() once at startup.
 */
class ClearupCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        var freed = clearup()
        if (parser.flags.contains("--all")) {
            for (f in AppGlobals.appContext.cacheDir.listFiles() ?: arrayOf()) {
                freed += sizeOf(f)
                f.deleteRecursively()
            }
        }
        context.info("Clear up finish, freed ${AppUtils.formatSize(freed)}")
    }

    /** Empties the shell temp dir; returns the bytes freed. */
    fun clearup(): Long {
        val dir = File(AppGlobals.appContext.cacheDir, "shell")
        val size = sizeOf(dir)
        for (f in dir.listFiles() ?: arrayOf()) f.deleteRecursively()
        return size
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("clearup", "Delete temp files", "clearup [--all]",
            "--all: also empty the app cache dir")
    }
}
