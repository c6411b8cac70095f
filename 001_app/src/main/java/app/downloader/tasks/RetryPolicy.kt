package app.downloader.tasks

import app.pkg2.NetworkRetryHandler

/**
 * A retry policy by kind: kind 0 never retries; any other kind retries with the network backoff
 * of NetworkRetryHandler (5 s, 1 min, 5 min, 30 min; waits for the network while it is down).
 */
class RetryPolicy(@JvmField val kind: Int) : NetworkRetryHandler() {
    override fun shouldRetry(retryable: TaskInfo, e: Throwable?): Boolean = kind != 0
}
