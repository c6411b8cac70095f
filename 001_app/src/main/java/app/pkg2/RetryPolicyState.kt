/*
 * Tracks one task's retry backoff as a level and an attempt count and keeps at most one delayed
 * retry pending on the MessageLoop current when it was built. advancePolicy moves the counters,
 * logs the change, replaces the pending timer and posts a FunctionTask that calls retry through
 * retryAction; retry then reruns the task.
 */
package app.pkg2

import app.binding.ParcelDecoder
import app.downloader.tasks.TaskInfo
import app.job.FunctionTask
import app.job.MessageLoop
import app.recovery.MethodRef
import app.util.StringFormat

// Default policy: continuous retry with time step
class RetryPolicyState {
    /**
     * Ranges 0 to 4; 0 is the start and reset value, and each level fixes the delay chosen in
     * advancePolicy.
     */
    var level: Int = 0
    var attempts: Int = 0
    var pendingTimer: FunctionTask? = null
    val task: TaskInfo
    val scheduler: MessageLoop
    val retryAction: MethodRef<RetryPolicyState>

    constructor(mRetry: TaskInfo) : super() {
        task = mRetry
        // The !! throws when no MessageLoop is current, so this must be built on a thread that
        // runs one; the timers are posted there.
        scheduler = MessageLoop.current()!!
        retryAction = MethodRef(0, this, RetryPolicyState::class.java, "retry", "retry()V", 0, 24)
    }

    fun advancePolicy(reason: String?) {
        var previousAttempts: Int = attempts
        var previousLevel: Int = level
        var attempt: Int = previousAttempts + 1
        attempts = attempt
        // Trace from a fresh state: call 1 moves level 0 to 1; calls 2 to 10 stay at level 1; call
        // 11 moves to level 2 with attempts 1; level 2 lasts 20 calls, level 3 30 calls, then
        // level 4 continues.
        if (previousLevel != 0) {
            if (previousLevel != 1) {
                if (previousLevel != 2) {
                    if (previousLevel != 3) {
                        if (previousLevel == 4 && attempt > 2147483547) {
                            attempts = 1
                            level = 1
                        }
                    } else if (attempt > 30) {
                        attempts = 1
                        level = 4
                    }
                } else if (attempt > 20) {
                    attempts = 1
                    level = 3
                }
            } else if (attempt > 10) {
                attempts = 1
                level = 2
            }
        } else {
            level = 1
        }
        var info: String = StringFormat.build(StringBuilder().append(task.name).append("~ advancePolicy for ").append(task.label).append("-").append(task.hashCode()).append(": ").append(AndroidLogger.retentionName(previousLevel)).append("(").append(previousAttempts).append(") -> ").append(AndroidLogger.retentionName(level)).append("(").append(attempts), "): ", reason)
        val category = task.category
        ParcelDecoder.logError(category, null, info, null)
        val previousTimer = pendingTimer
        // Cancelling first keeps only the newest timer alive, so repeated failures don't stack
        // retries.
        if (previousTimer != null) {
            previousTimer.cancel()
            pendingTimer = null
        }
        val delay: Long
        // This gives ten 5 s waits, twenty 1 min waits and thirty 5 min waits before settling at
        // 30 min.
        val retryLevel: Int = level
        if (retryLevel != 0) {
            if (retryLevel != 1) {
                if (retryLevel != 2) {
                    if (retryLevel != 3) {
                        if (retryLevel != 4) {
                            delay = 5000L
                        } else {
                            delay = 30 * 60 * 1000L
                        }
                    } else {
                        delay = 5 * 60 * 1000L
                    }
                } else {
                    delay = 60 * 1000L
                }
            } else {
                delay = 5000L
            }
        } else {
            delay = 0L
        }
        val timer = FunctionTask(retryAction)
        scheduler.postDelayed(timer, delay)
        // Stored so clearRetry and onEvent can cancel it.
        pendingTimer = timer
    }

    /**
     * The timer's work (MethodRef case 24): the pending timer is done, and the task runs again
     * unless a retry of it is already running.
     */
    fun retry() {
        pendingTimer = null
        if (task.finished) {
            ParcelDecoder.logError(task.category, null, task.name + "~ retry for " + task.label + "-" + task.hashCode() + " ignored by retrying", null)
            return
        }
        // Marked as retrying before it runs, as NetworkRetryHandler does.
        task.finished = true
        task.run()
    }
}
