/*
 * Never retries: shouldRetry is false, so handleFailure reports each failure as unhandled unless
 * the task is already retrying.
 */
package app.pkg2

import app.downloader.tasks.TaskInfo
import app.job.SignedRequestHandler

class NoOpRetryHandler : SignedRequestHandler {
    constructor() : super()

    override fun shouldRetry(retryable: TaskInfo, e: Throwable?): Boolean {
        return false
    }

    override fun clearRetry(api: TaskInfo, clearCallback: Boolean) {
    }

    override fun scheduleRetry(api: TaskInfo, e: Throwable?) {
    }
}
