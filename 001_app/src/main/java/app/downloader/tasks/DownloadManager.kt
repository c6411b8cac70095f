/*
 * Groups download requests by URL into shared LoadJob objects and runs them one at a time.
 * setConfig must be called first. It posts check to the DB scope, check removes cache records
 * whose files are gone and then posts didCheck to the API scope, and only after that does
 * scheduleCheck start jobs. Jobs move from pendingJobs to activeJobs and leave every collection
 * through removeJob. An idle task is armed whenever both queues are empty.
 */
package app.downloader.tasks

import android.text.TextUtils
import ashy.earl.downloader.data.Resource
import ashy.earl.downloader.data.ResourceDb
import app.recovery.MethodRef
import app.job.FunctionTask as MethodRefTask
import app.runtime.AppGlobals
import app.runtime.ThreadChecks
import java.io.File
import java.util.LinkedList

/**
 * 用于负责文件批量下载的中心类
 */
class DownloadManager {
    /**
     * 按下载文件的Url存储所有当前处理[LoadJob]的Map，方便反查文件对应的现有请求
     */
    private val jobsByPath = hashMapOf<String, LoadJob>()
    /**
     * 等待处理的下载文件的任务
     */
    private val pendingJobs = LinkedList<LoadJob>()
    /**
     * 当前正在进行的下载任务
     */
    private val activeJobs = LinkedList<LoadJob>()
    /**
     * 校验流程是否已完成，未完成时不调度下载
     */
    var checked = false
    /**
     * 存储现有的缓存内容，读取使用
     */
    internal val resourceDb by lazy { ResourceDb(mConfig.name) }
    /**
     * 配置信息
     */
    lateinit var mConfig: LoaderConfig

    /**
     * 清理文件已不存在的缓存记录，然后在Api线程回调didCheck
     */
    internal fun check() {
        val missingIds = mutableListOf<Resource>()
        for (it in resourceDb.getAllResources()) {
            val file = File(it.path)
            if (!file.exists()) {
                missingIds += it
            }
        }
        if (missingIds.isNotEmpty()) {
            resourceDb.deleteResources(missingIds)
        }
        // didCheck is posted whether or not anything was deleted, so every check run ends by
        // enabling scheduling on the API scope.
        AppGlobals.getApiScope().post(MethodRefTask(
            MethodRef(0, this, DownloadManager::class.java,
                "didCheck", "didCheck()V", 0, 29)))
    }

    /**
     * 清理完成（Api线程）：允许调度并开始处理等待中的任务
     */
    fun didCheck() {
        checked = true
        scheduleCheck()
    }

    /**
     * 从所有队列中移除指定任务，通知状态变化并重新调度
     */
    internal fun removeJob(job: LoadJob) {
        activeJobs.remove(job)
        pendingJobs.remove(job)
        jobsByPath.remove(job.request.url)
        jobNotifier.dispatch(job.status, true)
        scheduleCheck()
    }

    /**
     * 校验当前需要下载的任务是否需要开始新的网络请求，分两步：
     * 1、如果没有正在进行的任务，从[pendingJobs]中拉取等待中任务继续下载
     * 2、如果[activeJobs]中已无任务，且[pendingJobs]无等待任务，重新开始计时，
     *    到时后调用配置的networkLoopUseless
     */
    fun scheduleCheck() {
        if (!checked) return
        val pendingList = pendingJobs
        val activeList = activeJobs
        val act = activeList.size
        val cfg = mConfig
        // A job is promoted only when activeJobs is empty, so at most one runs at a time. Example:
        // pending [A, B] and active [] moves A to active and starts it, and later calls promote
        // nothing while A runs.
        if (act < 1 && pendingList.isNotEmpty()) {
            val job: LoadJob = pendingList.removeFirst()
            activeList.add(job)
            job.startJob()
        }
        if (activeList.isNotEmpty() || pendingList.isNotEmpty()) {
            return
        }
        // Reached only when both queues are empty. The earlier idle task is cancelled first, so
        // repeated calls keep a single timer that posts networkLoopUseless after a delay of
        // 100000.
        cfg.idleTask?.cancel()
        val timer = MethodRefTask(
            MethodRef(0, cfg, LoaderConfig::class.java,
                "networkLoopUseless", "networkLoopUseless()V", 0, 28))
        AppGlobals.getApiScope().postDelayed(timer, 100000L)
        cfg.idleTask = timer
    }

    /**
     * 取消指定的请求
     */
    fun cancelRequest(request: RequestEntry) {
        ThreadChecks.assertLoopThread()
        val path = request.request.url
        val job = jobsByPath[path] ?: return
        if (!job.isCancelled()) {
            val list = job.entries
            list.remove(request)
            // 文件已无任何请求时取消整个任务
            if (list.isEmpty()) {
                job.handler?.cancel()
                job.handler = null
                job.cancel()
                val realUrl = job.request.url
                // Only the last 20 characters go into the progress tag. A 50-character URL gives
                // substring(30, 50), and a 12-character URL gives start -8, clamped to 0, so the
                // whole URL.
                val urlinfo = if (TextUtils.isEmpty(realUrl)) "" else realUrl.let { url ->
                    val len = url.length
                    val start = len - 20
                    url.substring(if (start < 0) 0 else start, len)
                }
                job.reportProgress("cancel-no-request-$urlinfo", "LoadJob")
                job.executor.removeJob(job)
            }
        }
        jobNotifier.dispatch(job.status, true)
        scheduleCheck()
    }

    /**
     * 提交一个Request，若相同的正在处理Job已存在，直接添加到Job中
     * 若相同的Job不存在，则生成一个，并加入等待队列
     */
    fun submitRequest(request: Request, listener: DownloadListener): RequestEntry {
        val entry = RequestEntry(request, listener)
        var job = jobsByPath[request.url]
        // The first request for a URL creates a pending job and may start it at once through
        // scheduleCheck. Later requests only attach their entry, and the job keeps downloading its
        // original request.
        if (job == null) {
            job = LoadJob(request, this, jobNotifier)
            ThreadChecks.assertLoopThread()
            job.entries.add(entry)
            jobsByPath[request.url] = job
            pendingJobs += job
            scheduleCheck()
        } else {
            ThreadChecks.assertLoopThread()
            job.entries.add(entry)
        }
        return entry
    }

    /**
     * 在初始化类后，注入配置信息，开始Check流程
     */
    fun setConfig(config: LoaderConfig) {
        // A second configuration throws, so resourceDb and the check run stay tied to the first
        // config.
        if (::mConfig.isInitialized) {
            throw IllegalAccessError("Downloader already config!")
        }
        mConfig = config
        AppGlobals.getDbScope().post(MethodRefTask(TaskInvoker(0, this, DownloadManager::class.java,
            "check", "check()V", 0, 0)))
    }

    /**
     * 在DB线程重新执行一次Check流程
     */
    fun recheck() {
        AppGlobals.getDbScope().post(MethodRefTask(TaskInvoker(0, this, DownloadManager::class.java,
            "check", "check()V", 0, 1)))
    }

    companion object {
        @JvmStatic
        fun removeJob(manager: DownloadManager, job: LoadJob) = manager.removeJob(job)

        /**
         * 所有[LoadJob]共用的状态通知器
         */
        @JvmField
        val jobNotifier = JobNotifier(0)
    }
}
