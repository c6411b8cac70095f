package cmds

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import app.pkg2.AppUtils
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender

/** "memory": device memory, and the server's own heap and pss. */
class MemoryCmd : BaseCommand("memory", "Show memory info", "memory (no args)") {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val am = AppGlobals.appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        val rt = Runtime.getRuntime()
        val dm = Debug.MemoryInfo()
        Debug.getMemoryInfo(dm)
        val sb = StringBuilder()
        sb.append("device: total ").append(AppUtils.formatSize(mi.totalMem))
            .append(", avail ").append(AppUtils.formatSize(mi.availMem))
            .append(", threshold ").append(AppUtils.formatSize(mi.threshold))
            .append(", low ").append(mi.lowMemory).append('\n')
        sb.append("java heap: used ").append(AppUtils.formatSize(rt.totalMemory() - rt.freeMemory()))
            .append(", total ").append(AppUtils.formatSize(rt.totalMemory()))
            .append(", max ").append(AppUtils.formatSize(rt.maxMemory())).append('\n')
        sb.append("native heap: used ").append(AppUtils.formatSize(Debug.getNativeHeapAllocatedSize()))
            .append(", total ").append(AppUtils.formatSize(Debug.getNativeHeapSize())).append('\n')
        sb.append("pss: ").append(dm.totalPss).append(" kB (java ").append(dm.dalvikPss)
            .append(", native ").append(dm.nativePss).append(", other ").append(dm.otherPss).append(")\n")
        sb.append("memory class: ").append(am.memoryClass).append(" MB, large ").append(am.largeMemoryClass).append(" MB")
        context.info(sb.toString())
    }
}
