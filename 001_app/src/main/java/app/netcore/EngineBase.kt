package app.netcore

import app.bridge.ServiceFactory
import app.callback.PolicyTask
import app.callback.ResultCallback
import app.job.MessageLoop
import app.job.SignedRequestHandler
import app.pkg2.NoOpRetryHandler
import app.request.RequestOptions
import app.runtime.AppGlobals

abstract class EngineBase internal constructor(fm: MessageLoop?) : SignedRequestHandler(fm) {
    /**
     * A null callback becomes RequestOptions(2). The calling thread must have a current
     * MessageLoop, or the !! throws.
     */
    fun runRequest(
        callback: ResultCallback?,
        apiLoop: MessageLoop = AppGlobals.getBgScope(),
        policy: SignedRequestHandler = retryHandler
    ): PolicyTask {
        var callback = callback
        if (callback == null) {
            callback = RequestOptions(2)
        }

        val coreObj = engineHolder.value
        val task = PolicyTask(
            coreObj, this,
            callback,
            policy, apiLoop, MessageLoop.current()!!
        )
        task.start()
        return task
    }

    /**
     * The caller mark is set only while run executes; finally clears it even when run throws.
     */
    fun runWithEngine(engine: NetCore): Any? {
        engine.setCaller(NetCore.CALLER)
        try {
            return run(engine)
        } finally {
            engine.setCaller(null)
        }
    }

    abstract fun run(core: NetCore): Any?

    internal companion object {
        // The NetCore is built on first access and shared by every engine afterwards.
        @JvmField
        val engineHolder: Lazy<NetCore> = lazy(ServiceFactory(2))

        @JvmField
        val resetEngine: NoOpRetryHandler = NoOpRetryHandler()

        @JvmField
        val retryHandler: ApiRetryHandler = ApiRetryHandler()
    }
}
