package core

import android.app.Application
import android.content.Context
import app.job.CancellableTask
import app.runtime.AppGlobals
import handler.AppListener

/**
 * The process-wide runtime that ServerApp attaches once per process: the application, its
 * context, and the listeners told when the application is attached.
 */
class AppRuntime private constructor() {
    @JvmField
    var initialized = false

    @JvmField
    var context: Context? = null

    var app: Application? = null
        private set

    private val listeners = ArrayList<AppListener>()

    /** Only the first call counts; the listeners added so far are told at once. */
    fun attach(app: Application) {
        if (initialized) return
        this.app = app
        if (context == null) context = app.applicationContext
        initialized = true
        for (l in ArrayList(listeners)) l.onAttached(this)
    }

    /** A listener added after attach is told at once. */
    fun addListener(listener: AppListener) {
        listeners.add(listener)
        if (initialized) listener.onAttached(this)
    }

    companion object {
        private val instance = AppRuntime()

        @JvmStatic
        fun getInstance(): AppRuntime = instance

        /** Runs the task on the main loop. */
        @JvmStatic
        fun post(task: CancellableTask): CancellableTask = AppGlobals.mainLoop.post(task)
    }
}
