package monitor

import app.downloader.tasks.TaskInvoker
import java.io.File

/**
 * Keeps one file usable by the server: check() (TaskInvoker kind 5) creates the file when it is
 * missing or fixes its permissions when it can't be read or written, through the shell's file
 * module once the shell client is connected.
 */
class FileGuard(@JvmField val file: File) {
    fun check() {
        TaskInvoker(0, this, FileGuard::class.java, "check", "check()V", 0, 5).invoke()
    }
}

/**
 * Runs the checks of the file guards it holds; check() is TaskInvoker kind 17's target.
 */
class HealthMonitor {
    @JvmField
    val guards = ArrayList<FileGuard>()

    fun check() {
        for (guard in ArrayList(guards)) {
            guard.check()
        }
    }
}
