package app.runtime

import android.os.Looper
import app.job.MessageLoop

/**
 * Thread assertions. Each throws IllegalAccessError when called on the wrong thread.
 */
object ThreadChecks {
    @JvmStatic
    fun assertMainThread() {
        if (Looper.getMainLooper().thread !== Thread.currentThread()) {
            throw IllegalAccessError("This method must be access in Main thread, current is :" + Thread.currentThread())
        }
    }

    /** Off the main thread. */
    @JvmStatic
    fun assertWorkerThread() {
        if (Looper.getMainLooper().thread === Thread.currentThread()) {
            throw IllegalAccessError("This method must be invoked not in main thread!")
        }
    }

    /** On a thread that runs a MessageLoop. */
    @JvmStatic
    fun assertLoopThread() {
        if (MessageLoop.current() == null) {
            throw IllegalAccessError("This method must be invoked in a loop thread, current is :" + Thread.currentThread())
        }
    }

    @JvmStatic
    fun check() = assertMainThread()

    @JvmStatic
    fun checkThread() = assertMainThread()
}

/**
 * The application context and its package name, and the loop that package-manager callbacks
 * are delivered on while the caller waits for them.
 */
object AppContext {
    private val sessionLoop = lazy { MessageLoop.create("pm-session") }

    @JvmStatic
    fun context() = AppGlobals.appCxt

    @JvmStatic
    fun packageName(): String = AppGlobals.getPackageName()

    @JvmStatic
    fun session(): MessageLoop = sessionLoop.value
}
