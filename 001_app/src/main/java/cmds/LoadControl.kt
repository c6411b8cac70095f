package cmds

import android.os.SystemClock
import app.shell.ShellHook
import java.io.File

/**
 * Keeps typed commands off a busy device: while the 1 minute load average (read from
 * /proc/loadavg at most every 5 s) is above 4 per CPU, only the commands that show or stop work
 * (help, list, exit, uptime, top) run.
 */
class LoadControl {
    private var cpus = 1
    private var lastRead = 0L
    private var lastLoad = 0.0

    @JvmField
    val hook = ShellHook { _, cmd, _ ->
        if (cmd.info.cmd in ALWAYS) {
            null
        } else {
            val load = load()
            if (load > cpus * MAX_LOAD_PER_CPU) {
                "Device busy (load $load on $cpus cpus), try later"
            } else {
                null
            }
        }
    }

    fun init() {
        cpus = Runtime.getRuntime().availableProcessors()
    }

    @Synchronized
    fun load(): Double {
        val now = SystemClock.uptimeMillis()
        if (lastRead == 0L || now - lastRead > 5_000L) {
            lastRead = now
            lastLoad = try {
                File("/proc/loadavg").readText().trim().split(' ')[0].toDouble()
            } catch (e: Exception) {
                0.0
            }
        }
        return lastLoad
    }

    companion object {
        const val MAX_LOAD_PER_CPU = 4
        private val ALWAYS = setOf("help", "list", "exit", "uptime", "top")

        @JvmField
        val instance = LoadControl()
    }
}
