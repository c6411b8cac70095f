package cmds

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import app.pkg2.AppUtils
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender

/** "storage": free and total space of data, the server's own dirs and every mounted volume. */
class StorageCmd : BaseCommand("storage", "Show storage info", "storage (no args)") {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val ctx = AppGlobals.appContext
        val sb = StringBuilder()
        fun stat(name: String, path: String) {
            try {
                val s = StatFs(path)
                sb.append(name).append(" (").append(path).append("): free ")
                    .append(AppUtils.formatSize(s.availableBytes)).append(" / ")
                    .append(AppUtils.formatSize(s.totalBytes)).append('\n')
            } catch (e: Exception) {
                sb.append(name).append(" (").append(path).append("): ").append(e.message).append('\n')
            }
        }
        stat("data", Environment.getDataDirectory().path)
        stat("system", Environment.getRootDirectory().path)
        val sm = ctx.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        for (v in sm.storageVolumes) {
            val dir = v.directory
            if (dir != null) stat(v.getDescription(ctx) + " " + v.state, dir.path)
            else sb.append(v.getDescription(ctx)).append(": ").append(v.state).append('\n')
        }
        sb.append("server files: ").append(AppUtils.formatSize(sizeOf(ctx.filesDir.parentFile!!))).append('\n')
        sb.append("server cache: ").append(AppUtils.formatSize(sizeOf(ctx.cacheDir)))
        context.info(sb.toString())
    }
}
