package app.core

import android.content.Context
import android.os.IBinder
import app.runtime.AppGlobals
import app.screen2.ScreenCallbackList
import monitor.MediaBlockMonitor
import service.BaseService
import java.util.regex.Pattern

class ShellService : BaseService() {


    private val packageManager = AppGlobals.appContext.packageManager

    /**
     * Clients binding to this service receive reportService.
     */
    override fun getBinder(): IBinder {
        return reportService
    }

    /**
     * The passed context is not kept; package access goes through AppGlobals.appContext.
     */
    override fun attachContext(context: Context?) {
        // do nothing
    }

    private val screenCallbacks = ScreenCallbackList(1)

    private val blockMonitor = MediaBlockMonitor.rateLimiter.value

    private val reportService = ReportService2(this)

    companion object {
        private val PATH_PATTERN = Pattern.compile("at ()\\(")
    }
}
