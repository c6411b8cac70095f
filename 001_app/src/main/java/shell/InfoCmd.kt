package shell

import android.os.Build
import android.os.Process
import android.os.SystemClock
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.shell.ShellDomain
import com.dorsazo.module.shell.CmdInfo

/**
 * "info" shows the server process: package, version, pid, uptimes, memory and device model.
 */
class InfoCmd(info: CmdInfo) : BaseCommand(info, null) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val ctx = AppGlobals.appCxt
        val pkg = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val rt = Runtime.getRuntime()
        val sb = StringBuilder()
        sb.append("package: ").append(ctx.packageName).append('\n')
        sb.append("version: ").append(pkg.versionName).append('(').append(pkg.longVersionCode).append(")\n")
        sb.append("pid: ").append(Process.myPid()).append(", uid: ").append(Process.myUid()).append('\n')
        sb.append("process uptime: ")
            .append(ShellDomain.uptimeToString(SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()))
            .append('\n')
        sb.append("system uptime: ").append(ShellDomain.uptimeToString(SystemClock.elapsedRealtime())).append('\n')
        sb.append("heap: ").append((rt.totalMemory() - rt.freeMemory()) / 1024).append("K used, ")
            .append(rt.maxMemory() / 1024).append("K max\n")
        sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append(", android ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\n")
        sb.append("threads: ").append(Thread.activeCount())
        context.info(sb.toString())
    }

    companion object {
        @JvmField
        val INFO = CmdInfo("info", "Show server process info", "info (no args)")
    }
}
