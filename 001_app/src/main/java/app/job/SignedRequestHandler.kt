/*
 * Base for handlers tied to the thread that created them, giving thread checks, request signing
 * and retry steps. handleFailure and finishRetry must run on creatorThread; handleFailure asks
 * shouldRetry, then calls scheduleRetry or clearRetry, and the base versions never retry.
 * signRequest reads credentials from the object held in creatorThread, adds a Date header and
 * hands the copy to attachCredentials.
 */
package app.job

import android.os.SystemClock
import app.auth.CredentialProvider
import app.binding.ParcelDecoder
import app.console.DownloadInfo
import app.downloader.tasks.TaskInfo
import app.errors.LiteralException
import app.net2.UrlRequest
import app.util.StringFormat
import app.time.ClockSkew
import app.util4.Helpers
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone

abstract class SignedRequestHandler {
    @JvmField
    var creatorThread: Any? = null

    constructor(`object`: Any?) {
        this.creatorThread = `object`
    }

    constructor() {
        this.creatorThread = Thread.currentThread()
    }

    // Leaves creatorThread unset.
    constructor(i: Int)

    companion object {
        @JvmStatic
        fun describeDelay(relativeTime: Long): String? {
            // -1 and Long.MAX_VALUE read as never and -2 as now; any other value is an uptime
            // deadline, so 12000 at uptime 10000 gives 2000 with the ms later suffix.
            if (relativeTime == -1.toLong() || relativeTime == 0x7fffffffffffffffL) return "never"
            if (relativeTime == -2.toLong()) return "now"
            return StringFormat.appendLong(StringBuilder(), "ms later", relativeTime - SystemClock.uptimeMillis())
        }
    }

    open fun reset() {
    }

    fun checkThread() {
        // The cast fails if creatorThread holds something other than a Thread, and a null creator
        // never matches, so checkThread then throws on every thread.
        var creator: Thread? = creatorThread as Thread?
        if (Thread.currentThread() !== creator) throw IllegalAccessError("This method must access in create thread[" + creator + "], current is:" + Thread.currentThread())
    }

    fun addDateHeader(request: UrlRequest?) {
        val date: Date = Date()
        val jst = System.currentTimeMillis() + ClockSkew.offset
        if (jst != 0.toLong()) date.setTime(jst)
        val headers = request!!.headers
        // Locale.US and a GMT zone keep day and month names in English and the hour in GMT
        // whatever the device settings; ClockSkew.offset has already shifted the time.
        val simpleDateFormat: DateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss \'GMT\'", Locale.US)
        simpleDateFormat.setTimeZone(SimpleTimeZone(0, "GMT"))
        headers.put("Date", simpleDateFormat.format(date))
    }

    open fun attachCredentials(request: UrlRequest?, info: DownloadInfo?) {
    }

    open fun signRequest(request: UrlRequest?) {
        if (!request!!.enabled) return
        val credentials = (creatorThread as CredentialProvider).credentials as DownloadInfo?
        var downloadInfo: DownloadInfo? = null
        if (Helpers.isNotNull(credentials)) {
            val downloadUrl = credentials!!.downloadUrl
            val etag = credentials.etag
            val modifyTime = credentials.modifyTime
            val copy = DownloadInfo(2)
            copy.downloadUrl = downloadUrl
            copy.etag = etag
            copy.modifyTime = modifyTime
            downloadInfo = copy
        }
        // The Date header is added before the null check, so a request still carries it when the
        // missing token throws LiteralException.
        addDateHeader(request)
        if (downloadInfo == null) throw LiteralException("Can't get a federation token")
        val modifyTime = downloadInfo.modifyTime
        if (modifyTime != null) request.addHeader("x-oss-security-token", modifyTime)
        attachCredentials(request, downloadInfo)
    }

    // The loop pumps extend this class too; only retry handlers override the three retry steps.
    open fun shouldRetry(retryable: TaskInfo, e: Throwable?): Boolean = false

    open fun clearRetry(api: TaskInfo, clearCallback: Boolean) {}

    fun finishRetry(task: TaskInfo, resetLevel: Boolean) {
        checkThread()
        // Clearing finished lets the next failure of this task be retried instead of being ignored
        // by handleFailure.
        task.finished = false
        clearRetry(task, resetLevel)
    }

    fun handleFailure(task: TaskInfo, e: Throwable?): Boolean {
        checkThread()
        // RetryPolicyState.retry and NetworkRetryHandler.onEvent set finished just before
        // rerunning the task, so a failure seen then is logged with a fresh RuntimeException for
        // its stack and reported as handled without rescheduling.
        if (task.finished) {
            var error: Throwable = RuntimeException()
            var message: String = StringFormat.build(StringBuilder().append(task.name).append("~ retry["), task.label, "] ignored by retrying!")
            val category = task.category
            ParcelDecoder.logError(category, error, message, null)
            return true
        }
        if (shouldRetry(task, e)) {
            scheduleRetry(task, e)
            return true
        }
        clearRetry(task, false)
        return false
    }

    open fun scheduleRetry(api: TaskInfo, e: Throwable?) {}

    open fun onEvent(event: MessageLoop?) {
    }

    open fun onProgress(progress: Long, total: Long) {
    }

    open fun appendDebugInfo(sb: StringBuilder?) {
    }
}
