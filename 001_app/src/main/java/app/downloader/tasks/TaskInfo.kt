package app.downloader.tasks

import app.callback.PolicyTask
import app.im.ImManager
import app.job.SignedRequestHandler
import app.pkg2.RetryPolicyState

/**
 * What a retry policy keeps about one retried task: the task itself (run() starts it again), a
 * label for the logs, and the policy state once a retry was scheduled. finished is set while a
 * retry runs, so failures of that run are not retried twice.
 */
class TaskInfo(@JvmField val task: Any, label: Any?, @JvmField val policy: SignedRequestHandler) {
    constructor(task: Any, policy: SignedRequestHandler) : this(task, task.javaClass.simpleName, policy)

    @JvmField val label: String = label.toString()
    @JvmField var finished: Boolean = false
    @JvmField var callback: RetryPolicyState? = null

    val name: String
        get() = policy.javaClass.simpleName

    val category: String
        get() = "retry"

    /** Starts the task once more. */
    fun run() {
        when (val t = task) {
            is PolicyTask -> t.start()
            is ImManager -> t.reconnect()
            is Runnable -> t.run()
            else -> throw IllegalStateException("can't retry $t")
        }
    }
}
