package app.media

import adb.RuntimeModule
import android.os.SystemClock
import app.screen3.DumpsysResultCallback
import kotlin.jvm.internal.Ref

/**
 * The last user input as the input dispatcher sees it (dumpsys input): the uptime of the newest
 * queued input event (-1 when none is listed) and the focused window's name.
 */
object OfflineImporter {
    @JvmStatic
    fun importOfflineInput(): Pair<Long, String> {
        val state = Ref.ObjectRef<String>().apply { element = "init" }
        val window = Ref.ObjectRef<String>().apply { element = "" }
        val minAge = Ref.LongRef().apply { element = Long.MAX_VALUE }
        val parser = DumpsysResultCallback(state, window, minAge)
        val now = SystemClock.uptimeMillis()
        val out = try {
            RuntimeModule.runShell("dumpsys input") ?: ""
        } catch (e: Throwable) {
            ""
        }
        out.lineSequence().forEach { parser.parseDumpLine(it) }
        val lastInput = if (minAge.element == Long.MAX_VALUE) -1L else now - minAge.element
        return Pair(lastInput, window.element ?: "")
    }
}
