package app.downloader.tasks

import app.binding.ParcelDecoder
import app.job.FunctionTask
import app.job.MarkTracker
import app.pkg2.AppUtils
import app.runtime.AppGlobals
import ashy.earl.downloader.data.Resource
import java.io.File
import java.io.IOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * One job per url, shared by every request for that url (entries, in the order they came). The
 * job first looks for a stored file (db loop): a complete one ends the job at once, a partial
 * "_tmp" one is resumed with Range, and none starts a fresh download to "<saveTo>_tmp". Listener
 * calls are made on the main loop. Network failures are retried with a growing delay
 * (5 s, 1 min, 5 min, 30 min); other failures end the job.
 */
class LoadJob(
    @JvmField val request: Request,
    @JvmField val executor: DownloadManager,
    @JvmField val notifier: JobNotifier,
) {
    @JvmField val entries = ArrayList<RequestEntry>(2)
    @JvmField val tracker = MarkTracker("LoadJob")
    @JvmField val tag: String = executor.mConfig.name

    /** The running loader; DownloadManager cancels it when the last request goes. */
    internal var handler: BaseLoader? = null
    internal var requestInfo: RequestInfo? = null

    /** 0 waiting, 1 loading, 2 finished. */
    @JvmField var status: Int = 0
    private var cancelled = false
    private var retryCount = 0
    private var retryTask: FunctionTask? = null

    @get:Synchronized @set:Synchronized
    var resource: Resource? = null

    val manager: DownloadManager
        get() = executor

    val mTracker: MarkTracker
        get() = tracker

    internal val resourceDb
        get() = executor.resourceDb

    internal val db
        get() = executor.resourceDb

    fun isCancelled(): Boolean = cancelled

    fun cancel() {
        cancelled = true
        stopTimer()
        handler?.cancel()
        handler = null
    }

    fun isFinished(): Boolean = status == 2 || cancelled

    fun setState(state: Int) {
        status = state
    }

    fun stopTimer() {
        retryTask?.cancel()
        retryTask = null
    }

    fun finish(reason: String) {
        tracker.finish(reason)
    }

    /** Ends the tracker with reason; tag names who ended it. */
    fun reportProgress(reason: String, tag: String) {
        tracker.addMark("$tag-$reason")
        tracker.finish(reason)
    }

    /** Progress from the loader, already on the main loop. */
    fun reportProgress(offset: Long, total: Long) {
        if (cancelled) return
        for (entry in ArrayList(entries)) {
            entry.listener.onProgress(entry.request, offset, total)
        }
    }

    /**
     * Starts the job: the stored resources for the url are checked on the db loop, and every
     * listener hears onStart right away.
     */
    fun startJob() {
        setState(1)
        tracker.addMark("start-job")
        lookupResource()
        for (entry in ArrayList(entries)) {
            entry.listener.onStart(entry.request)
        }
    }

    private fun lookupResource() {
        val url = request.url
        AppGlobals.getDbScope().post(FunctionTask {
            var found: Resource? = null
            var error: Throwable? = null
            try {
                found = checkAndGetResource(url)
            } catch (t: Throwable) {
                error = t
            }
            AppGlobals.getMainScope().post(FunctionTask { onResourceLoaded(this, found, error); Unit })
            Unit
        })
    }

    /**
     * Db loop. Picks the complete file whose length matches the stored size (and md5 when one is
     * known), or else the largest partial one; every other row for the url is deleted, with its file.
     */
    internal fun checkAndGetResource(url: String): Resource? {
        val resources = db.getResources(url)
        if (resources.isEmpty()) return null
        var best: Resource? = null
        for (item in resources) {
            val localFile = File(item.path)
            if (!localFile.exists() || (item.size > 0 && localFile.length() > item.size)) continue
            if (item.path.endsWith("_tmp")) {
                if (best == null || localFile.length() > File(best.path).length()) best = item
                continue
            }
            if (item.size <= 0 || localFile.length() != item.size) continue
            val md5 = request.md5.ifEmpty { if (item.hasHeaders()) Resource.guessMd5FromHeaders(item.headerMap) else "" }
            if (md5.isNotEmpty()) {
                val localMd5 = ParcelDecoder.md5File(localFile) ?: ""
                if (localMd5.isNotEmpty() && !localMd5.equals(md5, true)) {
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logWarning(tag, null, "LoadJob~ md5 mismatch, file=$localMd5 expected=$md5, delete $localFile", null)
                    }
                    db.deleteResource(item)
                    localFile.delete()
                    continue
                }
            }
            best = item
            break
        }
        if (best == null) return null
        val toDelete = resources.filter { it !== best }
        if (toDelete.isNotEmpty()) {
            db.deleteResources(toDelete)
            for (it in toDelete) {
                val file = File(it.path)
                if (file.exists() && !file.delete() && ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning(tag, null, "LoadJob~ can't delete $file", null)
                }
            }
        }
        return best
    }

    /** Main loop: the stored resource is known (or null), so finish or (re)start the download. */
    internal fun didGotResource(found: Resource?, error: Throwable?) {
        if (isFinished()) return
        setState(1)
        tracker.addMark("did-got-resource-${found?.id}")
        if (error != null) throw error
        if (found != null && !found.path.endsWith("_tmp")) {
            resource = found
            complete(found)
            return
        }
        val first = entries.firstOrNull()?.request ?: request
        val info = if (found == null) {
            val saveTo = first.saveTo ?: buildTempFile(executor.mConfig.downloadTo, request.url)
            RequestInfo(request.url, "", File(saveTo.parent, saveTo.name + "_tmp"), first.md5)
        } else {
            resource = found
            RequestInfo(request.url, found.etag, File(found.path), first.md5)
        }
        requestInfo = info
        handler?.cancel()
        val loader = NetworkLoader(this, executor.mConfig)
        handler = loader
        loader.download(info)
    }

    /** The url split in halves, each md5-hashed: "<md5 of first half>-<md5 of second half>". */
    private fun buildTempFile(downloadTo: File, url: String): File {
        val half = url.length / 2
        val name = AppUtils.md5(url.substring(0, half), true) + "-" + AppUtils.md5(url.substring(half), true)
        return File(downloadTo, name)
    }

    /**
     * A response arrived. When it continues the request in progress and the stored row is already
     * known, only a changed md5 or unknown size is written; otherwise a new row replaces the old.
     */
    internal fun updateResource(response: ResponseInfo) {
        val old = resource
        if (response.request == requestInfo && old != null && old.path == response.request.file.path) {
            if (old.size <= 0L || old.md5.isEmpty() || old.md5 != response.md5) {
                val updated = old.copy(size = if (response.total > 0) response.total else old.size, md5 = response.md5)
                resource = updated
                AppGlobals.getDbScope().post(FunctionTask {
                    val saved = db.saveResource(updated)
                    synchronized(this) { if (resource === updated) resource = saved }
                    Unit
                })
            }
            return
        }
        requestInfo = response.request
        val created = Resource(0L, response.request.url, response.etag, response.request.file.path,
            response.total, response.md5, response.mime, response.encoding, response.headers)
        resource = created
        AppGlobals.getDbScope().post(FunctionTask {
            if (old != null) db.deleteResource(old)
            val saved = db.saveResource(created)
            synchronized(this) { if (resource === created) resource = saved }
            Unit
        })
    }

    /**
     * The loader ended: null means the file is complete, so it is renamed and stored (db loop);
     * an error is retried or reported.
     */
    internal fun onFailure(e: IOException?) {
        if (isFinished()) return
        handler = null
        if (e == null) {
            if (resource == null) return onFailure(IOException("no resource for finished download"))
            AppGlobals.getDbScope().post(FunctionTask {
                var saved: Resource? = null
                var error: Throwable? = null
                try {
                    // Read on the db loop, after the row saves posted before, so the stored row
                    // (with its id) is the one finished.
                    saved = finishLoad(resource!!)
                } catch (t: Throwable) {
                    error = t
                }
                AppGlobals.getMainScope().post(FunctionTask { didFinishLoad(saved, error); Unit })
                Unit
            })
            return
        }
        tracker.addMark("error-$e")
        if (shouldRetry(e)) {
            val delay = when (retryCount++) {
                in 0..9 -> 5000L
                in 10..19 -> 60 * 1000L
                in 20..29 -> 5 * 60 * 1000L
                else -> 30 * 60 * 1000L
            }
            stopTimer()
            val task = FunctionTask { retryTask = null; onResourceLoaded(this, resource, null); Unit }
            retryTask = task
            AppGlobals.getMainScope().postDelayed(task, delay)
            for (entry in ArrayList(entries)) {
                entry.listener.onError(entry.request, e, true, tracker)
            }
            return
        }
        setState(2)
        tracker.finish(e.message.toString())
        executor.removeJob(this)
        for (entry in ArrayList(entries)) {
            entry.listener.onError(entry.request, e, false, tracker)
        }
    }

    private fun shouldRetry(e: IOException): Boolean {
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning(tag, null, "LoadJob~ shouldRetry: $e", null)
        }
        return e is UnknownHostException || e is SocketTimeoutException || e is SocketException || e is ProtocolException
    }

    /** Db loop: renames "<name>_tmp" to its final name and stores the row. */
    internal fun finishLoad(source: Resource): Resource {
        var path = source.path
        if (path.endsWith("_tmp")) {
            val tmpFile = File(path)
            val dest = File(tmpFile.parent, tmpFile.name.removeSuffix("_tmp"))
            tmpFile.renameTo(dest)
            path = dest.path
        }
        val size = if (source.size > 0) source.size else File(path).length()
        return db.saveResource(source.copy(path = path, size = size))
    }

    private fun didFinishLoad(saved: Resource?, error: Throwable?) {
        if (isFinished()) return
        if (error != null) {
            onFailure(error as? IOException ?: IOException(error))
            return
        }
        resource = saved
        complete(saved!!)
    }

    private fun complete(loaded: Resource) {
        setState(2)
        stopTimer()
        finish("resource ok")
        executor.removeJob(this)
        for (entry in ArrayList(entries)) {
            entry.callback.onLoaded(entry.request, loaded, tracker)
        }
    }

    override fun toString(): String = "LoadJob(${request.url}, status=$status)"

    companion object {
        @JvmStatic
        fun onResourceLoaded(job: LoadJob, resource: Resource?, error: Throwable?) {
            job.didGotResource(resource, error)
        }
    }
}
