package app.core

import android.content.Context
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteCallbackList
import app.runtime.AppGlobals
import app.screen2.ScreenCallbackList
import monitor.MediaBlockMonitor
import java.util.regex.Pattern

class ShellService : ServiceBinderProvider() {


    val packageManager = AppGlobals.appContext.packageManager

    /** The registered debug callbacks (IDebugModule code 1), each with its ClientInfo2 cookie. */
    val callbacks = RemoteCallbackList<IInterface>()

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

    private val blockMonitor = MediaBlockMonitor.rateLimiter.value as MediaBlockMonitor

    /** Where hangs and ANRs reported through IDebugModule code 2 are recorded. */
    val hangRecorder: MediaBlockMonitor
        get() = blockMonitor

    /** The IDebugModule binder (ModuleStub kind 0). */
    private val reportService = ModuleStub(this)

    companion object {
        private val PATH_PATTERN = Pattern.compile("at ()\\(")
    }
}
