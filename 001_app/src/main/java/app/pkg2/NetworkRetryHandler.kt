/*
 * Keeps a RetryPolicyState on each failed task and the tasks themselves in retries, and registers
 * with Broadcaster at construction to hear connectivity changes. A task joins retries on its first
 * scheduled retry and leaves it only through clearRetry with clearCallback true.
 */
package app.pkg2

import app.base.EventCallback
import app.binding.ParcelDecoder
import app.downloader.tasks.TaskInfo
import app.job.SignedRequestHandler
import app.util.StringFormat

/**
 * Retries every failed task with a growing delay while the network is up; while it is down,
 * backoff is reset and tasks wait for onEvent.
 */
open class NetworkRetryHandler : SignedRequestHandler, EventCallback {
    val networkMonitor: Broadcaster
    val retries: MutableList<TaskInfo>

    override fun clearRetry(api: TaskInfo, clearCallback: Boolean) {
        var callback: RetryPolicyState? = api.callback
        if (callback != null) {
            // With clearCallback false only the pending timer is dropped; level, attempts and the
            // retries entry survive, so the next failure keeps climbing the backoff.
            if (clearCallback) {
                callback.level = 0
                callback.attempts = 0
            }
            val pendingTimer = callback.pendingTimer
            if (pendingTimer != null) {
                pendingTimer.cancel()
                callback.pendingTimer = null
            }
            if (clearCallback) {
                api.callback = null
            }
        }
        if (clearCallback) {
            retries.remove(api)
        }
    }

    override fun shouldRetry(retryable: TaskInfo, e: Throwable?): Boolean {
        return true
    }

    override fun scheduleRetry(api: TaskInfo, e: Throwable?) {
        var policy: RetryPolicyState? = api.callback
        // The first failure creates the policy and enlists the task, so onEvent can reach it when
        // the network returns.
        if (policy == null) {
            policy = RetryPolicyState(api)
            api.callback = policy
            retries.add(api)
        }
        // Online, the policy picks the next delay and posts the timer; offline, no timer is posted
        // and the task only reruns from onEvent.
        if (networkMonitor.isConnected()) {
            policy.advancePolicy(e.toString())
            return
        }
        policy.level = 0
        policy.attempts = 0
        val pendingTimer = policy.pendingTimer
        if (pendingTimer != null) {
            pendingTimer.cancel()
            policy.pendingTimer = null
        }
        var message: String = StringFormat.build(StringBuilder().append(api.name).append("~ Retry [").append(api.label).append("-").append(api.hashCode()).append("] wait on network["), e.toString(), "]")
        val category = api.category
        if (ParcelDecoder.hasLogger()) ParcelDecoder.logDebug(category, message)
    }

    constructor() : super() {
        retries = ArrayList()
        networkMonitor = Broadcaster.getInstance()
        networkMonitor.addListener(this)
    }

    final override fun onEvent(n: String?, connected: Boolean) {
        // Reconnecting runs every enlisted task immediately, cancelling its timer first so the
        // same task is not run again when the timer would have fired.
        if (connected) {
            for (retry in retries) {
                val callback = retry.callback
                if (callback == null) {
                    continue
                }
                val pendingTimer = callback.pendingTimer
                if (pendingTimer != null) {
                    pendingTimer.cancel()
                    callback.pendingTimer = null
                }
                val task = callback.task
                // A task already marked finished is in a retry run, so it is logged and skipped
                // rather than started twice.
                if (task.finished) {
                    var message: String = task.name + "~ retryNow for " + task.label + "-" + task.hashCode() + " ignored by retrying"
                    val category = task.category
                    ParcelDecoder.logError(category, null, message, null)
                } else {
                    task.finished = true
                    task.run()
                }
            }
            return
        }
        // Disconnecting keeps tasks enlisted but resets their backoff to level 0 and drops timers,
        // so the next retry restarts at level 1 with a 5 s delay.
        for (value in retries) {
            val next = value.callback
            if (next == null) {
                continue
            }
            next.level = 0
            next.attempts = 0
            val pendingTimer = next.pendingTimer
            if (pendingTimer != null) {
                pendingTimer.cancel()
                next.pendingTimer = null
            }
        }
    }
}
