package thread

import app.job.FunctionTask
import app.job.MarkTracker
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/** A task that runs one function; the same as app.job.FunctionTask. */
typealias Task = FunctionTask

/**
 * Makes threads named after this factory, with the given java.lang.Thread priority; more than one
 * thread gets a running number after the name.
 */
class NamedThread(val name: String, val priority: Int) : ThreadFactory {
    private var count = 0

    override fun newThread(r: Runnable): Thread {
        val n = synchronized(this) { count++ }
        val thread = Thread(r, if (n == 0) name else "$name-$n")
        thread.priority = priority.coerceIn(Thread.MIN_PRIORITY, Thread.MAX_PRIORITY)
        return thread
    }
}

/** Runs the submitted work one at a time, in order, on one thread made by the factory. */
class TaskRunner(factory: ThreadFactory) : Executor by Executors.newSingleThreadExecutor(factory)

/** Switches the task timing dumps (MarkTracker) on and off. */
object TaskTrace {
    var enabled: Boolean
        get() = MarkTracker.debugEnabled
        set(value) {
            MarkTracker.debugEnabled = value
        }
}
