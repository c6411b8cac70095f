/*
 * Shared base for download loaders, holding the listener, the config and a cancel flag guarded by
 * the instance lock. fail, reportProgress and deliverResponse each compare MessageLoop.current()
 * with the handler. On a match they call the listener directly; otherwise they post themselves to
 * the handler, so listener callbacks run on that loop. fail(null) also ends a finished job, and
 * fail sets the cancel flag so later work stops.
 */
package app.downloader.tasks

import android.os.SystemClock
import app.binding.ParcelDecoder
import app.job.FunctionTask
import app.job.MessageLoop
import app.runtime.AppGlobals
import java.io.IOException
import java.util.regex.Pattern

internal abstract class BaseLoader (
    val listener: LoadJob,
    val config: LoaderConfig
) {
    var canceled = false
    val handler = AppGlobals.getMainScope()
    /**
     * -1 lets the first reportProgress call pass the 500 ms throttle.
     */
    var lastProgressTime = -1L

    companion object {
        @JvmField
        val RANGE_PATTERN: Pattern = Pattern.compile("bytes (\\d*)-(\\d*)/(\\d*)")

        @JvmStatic
        fun parseRange(s: String): ByteRange {
            val matcher = RANGE_PATTERN.matcher(s)
            val matchMessage = "match: $s"
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.log("ddd", null, matchMessage, null)
            }
            if (matcher.find() && matcher.groupCount() == 3) {
                val sb = matcher.group(1)
                var start = -1L
                try {
                    start = java.lang.Long.parseLong(sb)
                } catch (t: NumberFormatException) {
                    // suppress throwable
                }
                val sb2 = matcher.group(2)
                var end = -1L
                try {
                    end = java.lang.Long.parseLong(sb2)
                } catch (t: NumberFormatException) {
                    // suppress throwable
                }
                val sb3 = matcher.group(3)
                var total = -1L
                try {
                    total = java.lang.Long.parseLong(sb3)
                } catch (t: NumberFormatException) {
                    // suppress throwable
                }
                val rangeMessage = "$start, $end, $total"
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.log("ddd", null, rangeMessage, null)
                }
                return ByteRange(start, end, total)
            }
            return ByteRange(-1, -1, -1)
        }
    }

    fun mark(mark: String) {
        listener.tracker.addMark(mark)
    }

    /**
     * Only sets the flag; running work sees it at its next isCanceled check.
     */
    fun cancel() {
        synchronized(this) {
            if (!canceled) {
                canceled = true
            }
        }
    }

    fun isCanceled(): Boolean {
        synchronized(this) {
            return canceled
        }
    }

    /**
     * Reports e only if not yet canceled and then marks the loader canceled, so the listener hears
     * from fail at most once. Off the handler's loop it reposts itself with the same argument.
     */
    fun fail(e : IOException?) {
        if (MessageLoop.current() === this.handler) {
            if (!isCanceled()) {
                listener.onFailure(e)
            }

            synchronized(this) { this.canceled = true }
        } else {
            this.handler.post(FunctionTask { fail(e) })
        }
    }

    /**
     * At most one update per 500 ms of elapsedRealtime, and skipped calls are dropped rather than
     * queued. The mark is added on the calling thread; the listener call runs on the handler.
     */
    fun reportProgress(oldProgress: Long, newProgress: Long) {
        val now = SystemClock.elapsedRealtime()

        if (now - lastProgressTime < 500L) {
            return
        }

        lastProgressTime = now

        val ev = "progress-$newProgress-$oldProgress"
        listener.tracker.addMark(ev)

        if (MessageLoop.current() === handler) {
            listener.reportProgress(oldProgress, newProgress)
        } else {
            handler.post(FunctionTask(ProgressTask(this, oldProgress, newProgress)))
        }
    }

    fun deliverResponse(m: ResponseInfo) {
        if (MessageLoop.current() === handler) {
            listener.updateResource(m)
        } else {
            handler.post(FunctionTask { deliverResponse(m) })
        }
    }
}
