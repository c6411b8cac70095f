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

    companion object {
        @JvmField
        val sharedConfig = LazyValue(ServiceFactory(10))
    }
}
