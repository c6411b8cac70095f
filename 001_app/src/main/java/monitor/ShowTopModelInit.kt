package monitor

import android.os.Build
import app.core.BackgroundTask
import app.im.ServiceFactory
import app.runtime.BaseModule
import app.lang.LazyValue
import java.io.File

class ShowTopModelInit : BaseModule() {
    @JvmField
    val systemBinDir = File("/system/bin")

    public override fun init() {
        // Only an exact Build.MODEL match starts the background task; other devices do nothing.
        if (Build.MODEL == "SHOWTOP_x86") {
            Thread(BackgroundTask(5, this)).start()
        }
    }

    /**
     * SHOWTOP_x86 only, off the main thread: the screen tools this server runs through the shell
     * (screencap, screenrecord) are checked once, and a missing one is logged.
     */
    fun setupInBackground() {
        for (tool in arrayOf("screencap", "screenrecord")) {
            if (!File(systemBinDir, tool).exists()) {
                app.binding.ParcelDecoder.logWarning("ShowTopModelInit", "missing /system/bin/$tool, screenshots of this box will fail")
            }
        }
    }

    companion object {
        @JvmField
        val sharedConfig = LazyValue(ServiceFactory(10))
    }
}
