package app.capture

import app.core.LogFileFilter
import app.runtime.AppGlobals
import app.screen3.ScreenTaskRef
import java.io.FilenameFilter

/** Drops the screen recordings (files/screenrecord_*) left from earlier runs (ScreenTaskRef kind 9). */
class ScreenRecordCleaner {
    fun clearup() {
        AppGlobals.getWorkerLoop().post(ScreenTaskRef(0, this, ScreenRecordCleaner::class.java, "clearup", "clearup()V", 0, 9))
    }

    companion object {
        @JvmField
        val FILE_FILTER: FilenameFilter = LogFileFilter(4)
    }
}

/** Drops the screenshots (files/screenshot_*) left from earlier runs (ScreenTaskRef kind 10). */
class ScreenShotCleaner {
    fun clearup() {
        AppGlobals.getWorkerLoop().post(ScreenTaskRef(0, this, ScreenShotCleaner::class.java, "clearup", "clearup()V", 0, 10))
    }
}

object ScreenShotFilter {
    @JvmField
    val FILTER: FilenameFilter = LogFileFilter(5)
}
