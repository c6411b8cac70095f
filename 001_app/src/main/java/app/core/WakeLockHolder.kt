/*
 * Shares one partial wake lock among callers identified by string tags. The first tag creates and
 * acquires the system lock with no timeout. Releasing the last tag does not drop the lock at once;
 * it schedules delayRelease on the main scope 10 s later, and any acquire in between cancels that
 * task. acquire and release are synchronized on the instance.
 */
package app.core

import android.os.PowerManager
import app.binding.ParcelDecoder
import app.job.FunctionTask
import app.runtime.AppGlobals
import app.util4.Helpers as CommonUtils
import java.util.HashSet

class WakeLockHolder {
    var systemWakeLock: PowerManager.WakeLock? = null
    /**
     * Tags form a set, not a count. Acquiring a tag that is already held only logs an error, so a
     * single release removes it however often it was acquired.
     */
    val holders: MutableSet<String> = HashSet()
    var releaseTask: FunctionTask? = null
    val powerManager: PowerManager

    init {
        powerManager = CommonUtils.getSystemService2(
            "power",
            "null cannot be cast to non-null type android.os.PowerManager"
        ) as PowerManager
    }

    @Synchronized
    fun acquire(tag: String) {
        if (holders.contains(tag)) {
            val e = "already hold for $tag"
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.onLogError("WakeLockHolder", null, e, null)
            }
            return
        }
        val e = "acquire for $tag, holders: $holders"
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.onLogWarning("WakeLockHolder", null, e, null)
        }
        if (releaseTask != null) {
            releaseTask!!.cancel()
            releaseTask = null
        }
        holders.add(tag)
        if (systemWakeLock == null) {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.onLogWarning(
                    "WakeLockHolder",
                    null,
                    "acquire system wakelock",
                    null
                )
            }
            // Level 1 is PARTIAL_WAKE_LOCK, which keeps the CPU running while the screen may be
            // off.
            val lock = powerManager.newWakeLock(1, "acmeserver:holder")
            lock.acquire()
            systemWakeLock = lock
        }
    }

    @Synchronized
    fun release(tag: String) {
        val e = "release for $tag, holders: $holders"
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.onLogWarning("WakeLockHolder", null, e, null)
        }
        holders.remove(tag)
        // Each release that leaves the set empty replaces any pending task, so the 10 s window
        // restarts from the latest such release.
        if (holders.isEmpty()) {
            if (releaseTask != null) {
                releaseTask!!.cancel()
                releaseTask = null
            }
            // keep the system wakelock a little longer in case a new holder shows up
            val task = FunctionTask(this::delayRelease)
            AppGlobals.getMainScope().submitDelayed(task, 10000L)
            releaseTask = task
        }
    }

    private fun delayRelease() {
        // The set is checked again when the task runs. If a holder is present by then, the lock
        // stays held.
        if (holders.isEmpty()) {
            systemWakeLock!!.release()
            systemWakeLock = null
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.onLogWarning(
                    "WakeLockHolder",
                    null,
                    "release system wakelock",
                    null
                )
            }
        } else {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.onLogWarning(
                    "WakeLockHolder",
                    null,
                    "new holder added:$holders, keep system wakelock",
                    null
                )
            }
        }
    }

    companion object {
        @JvmField
        val FACTORY = lazy { WakeLockHolder() }
    }
}
