package app.dispatch

import adb.PowerManagerModule as FrameStats
import adb.ServiceProxy
import android.os.RemoteException
import com.dorsazo.data.DispatchVersion
import functions.BuilderAction
import ipc.PowerManagerInterface
import ipc.PowerManagerProxy
import sorting.ActionBuilder

/**
 * Kind 0 filters version entries by screen id, kind 1 releases the open-api hold, and any other
 * kind acquires it.
 */
class DispatchLambda(
    private val screenId: Long,
    private val kind: Int,
) : BuilderAction {
override fun invoke(p: Any?): Any? {
        return when (kind) {

        // 0: whether the version entry belongs to this screen
        0 -> run {
            val vreq = p as DispatchVersion
            vreq.screenId == screenId
        }

        // 1: drop the open-api keep-on and release the wake lock
        1 -> run {
            // The keep-on flag is cleared first, and the wake lock release result is what gets
            // returned.
            ActionBuilder.getScreenOnKeeper()
                .setKeepOn("open-api", false, false)

            val frameStats = FrameStats.getInstance()
            return@run frameStats.releaseWakeLock(screenId)
        }

        // 2: enable the open-api keep-on and acquire the wake lock
        else -> run {
            ActionBuilder.getScreenOnKeeper()
                .setKeepOn("open-api", true, false)

            var result = false
            val frameStats = FrameStats.getInstance()
            val svc = frameStats.binder as PowerManagerInterface?
            if (svc != null && ServiceProxy.isVersionAtLeast(79)) {
                try {
                    result = (svc as PowerManagerProxy).acquireWakeLock(screenId, "")
                } catch (rex: RemoteException) {
                    result = false
                }
            }
            result
        }
    }
}
}
