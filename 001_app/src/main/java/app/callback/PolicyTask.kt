/*
 * Runs one engine call on the API loop and reports its outcome on the result loop, with the
 * signed-request handler tracking retries. start() marks the task working and posts it to
 * mApiLoop. execute() then runs runWithEngine(input) and posts callback() to resultLoop with
 * either the result or a NetCoreException. callback() settles the retry state and may let
 * handleFailure absorb an error before resultCallback sees it. Cancellation is checked at each
 * stage, and onCancel also settles the retry state.
 */
package app.callback

import app.downloader.tasks.TaskInfo
import app.job.CancellableTask
import app.job.MessageLoop
import app.job.SignedRequestHandler
import app.netcore.EngineBase
import app.netcore.NetCore
import app.netcore.NetCoreException

/**
 * 在 mApiLoop 上执行一次接口调用，
 * 并在 resultLoop 上回调执行结果。
 */
class PolicyTask(
    private val input: NetCore,
    private val executor: EngineBase,
    private val resultCallback: ResultCallback,
    private val mPolicy: SignedRequestHandler,
    private val mApiLoop: MessageLoop,
    private val resultLoop: MessageLoop
) : CancellableTask() {
    // The engine keeps its request name (e.g. "get-release-version") as the handler object.
    private val info: TaskInfo = TaskInfo(this, executor.creatorThread, mPolicy)
    /**
     * Guards start() against a second post while a call is in flight; it is cleared in callback()
     * and onCancel().
     */
    private var working: Boolean = false

    private fun callback(o: Any?, e: Throwable?) {
        if (isCancelled) return;
        working = false
        val taskInfo = info
        val policy = mPolicy
        if (e != null) {
            policy.finishRetry(taskInfo, false)
            // A true return means the handler has taken over the failure, so resultCallback is
            // never called for it.
            if (policy.handleFailure(taskInfo, e)) {
                return
            }
        } else {
            policy.finishRetry(taskInfo, true)
        }
        resultCallback.onResult(o, e)
    }

    override fun onCancel() {
        mPolicy.finishRetry(info, true)
        working = false
    }

    override fun execute() {
        val loop = resultLoop
        val engine = executor
        if (isCancelled) return
        try {
            val result = engine.runWithEngine(input)
            loop.post { callback(result, null) }
        } catch (t: Throwable) {
            // Any other throwable is wrapped as NetCoreException(1, 0, "", t), so callers only
            // ever receive NetCoreException.
            val e: NetCoreException = if (t is NetCoreException) {
                t
            } else {
                NetCoreException(1, 0, "", t)
            }
            loop.post { callback(null, e) }
        }
    }

    /**
     * Throws IllegalAccessError once cancelled and IllegalStateException while a previous start is
     * still running.
     */
    fun start() {
        if (isCancelled) {
            throw IllegalAccessError("Already canceled!")
        }
        if (working) {
            throw IllegalStateException("Already working!")
        }
        working = true
        mApiLoop.post(this)
    }
}
