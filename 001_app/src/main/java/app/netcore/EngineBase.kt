/*
 * Base for requests run against one shared NetCore engine. Subclasses implement execute.
 * runRequest wraps the request in a started PolicyTask that holds the lazily built engine, a retry
 * policy, a work loop and the caller's message loop. runWithEngine sets the engine's caller only
 * while execute runs. The companion holds the shared engine, the default ApiRetryHandler and a
 * NoOpRetryHandler.
 */
package app.netcore

import app.bridge.ServiceFactory
import app.callback.PolicyTask
import app.callback.ResultCallback
import app.job.MessageLoop
import app.job.SignedRequestHandler
import app.pkg2.NoOpRetryHandler
import app.request.RequestOptions
import app.runtime.AppGlobals

abstract class EngineBase internal constructor(fm: Any?) : SignedRequestHandler(fm) {
    fun runRequest(
        callback: ResultCallback?,
        apiLoop: MessageLoop = AppGlobals.getBgScope(),
        policy: SignedRequestHandler = retryHandler
    ): PolicyTask {
        var callback = callback
        if (callback == null) {
            callback = RequestOptions(2)
        }

        // The first call builds the engine. MessageLoop.current() must not be null, so the calling
        // thread needs a message loop.
        val coreObj = engineHolder.value
        val task = PolicyTask(
            coreObj, this,
            callback,
            policy, apiLoop, MessageLoop.current()!!
        )
        task.start()
        return task
    }

    fun runWithEngine(engine: NetCore): Any? {
        engine.setCaller(NetCore.defaultCaller)
        try {
            return execute(engine)
        } finally {
            // This runs even when execute throws, so the caller never stays set after the call.
            engine.setCaller(null)
        }
    }

    abstract fun execute(engine: NetCore): Any?

    internal companion object {
        @JvmField
        @Suppress("UNCHECKED_CAST")
        val engineHolder: Lazy<NetCore> = lazy(ServiceFactory(2)) as Lazy<NetCore>

        @JvmField
        val resetEngine: NoOpRetryHandler = NoOpRetryHandler()

        @JvmField
        val retryHandler: ApiRetryHandler = ApiRetryHandler()

        /**
         * [runRequest] with its defaults: bit 2 of [mask] takes the background loop for [apiLoop],
         * bit 4 the retry handler for [policy] (a null argument takes the default too).
         */
        @JvmStatic
        fun startWithDefaults(
            request: EngineBase,
            callback: ResultCallback?,
            apiLoop: MessageLoop?,
            policy: SignedRequestHandler?,
            mask: Int,
        ): PolicyTask {
            // With mask 6, both defaults are taken; with mask 0 and non-null arguments, both
            // arguments pass through unchanged.
            val loop = if (mask and 2 != 0 || apiLoop == null) AppGlobals.getBgScope() else apiLoop
            val handler = if (mask and 4 != 0 || policy == null) retryHandler else policy
            return request.runRequest(callback, loop, handler)
        }
    }
}
