/*
 * Decides which failed calls are retried, and how, on top of NetworkRetryHandler. shouldRetry
 * picks retryable NetCoreException errors by type and code. scheduleRetry parks type 1 code 29
 * failures in pendingApis behind one EventDispatcher on the engine's network state. Every other
 * failure goes to the base retry, and server-side errors also raise a weak callback policy to
 * level 2. clearRetry drops a call from the parked list after the base class clears it.
 */
package app.netcore

import app.binding.ParcelDecoder
import app.downloader.tasks.TaskInfo
import app.pkg2.AppUtils
import app.pkg2.AndroidLogger as LoggingPolicy
import app.pkg2.NetworkRetryHandler

class ApiRetryHandler : NetworkRetryHandler() {

    var engineListener: EventDispatcher? = null
    val pendingApis = ArrayList<TaskInfo>()

    override fun clearRetry(api: TaskInfo, status: Boolean) {
        super.clearRetry(api, status)
        pendingApis.remove(api)
    }

    /**
     * Type 5 retries only 5xx codes: code 503 gives 503/100 = 5, so true, while 404 gives 4, so
     * false. Types 2 to 4 always retry, and types 1 and 6 retry only for codes 29 and 475.
     */
    override fun shouldRetry(retryable: TaskInfo, e: Throwable?): Boolean {
        val errObj = e as NetCoreException

        return when (errObj.type) {
            5 -> {
                if (errObj.code / 100 == 5) {
                    true
                } else {
                    false
                }
            }

            2, 3, 4 -> {
                true
            }

            1 -> {
                if (errObj.code == 29) {
                    true
                } else {
                    false
                }
            }

            6 -> {
                if (errObj.code == 475) {
                    true
                } else {
                    false
                }
            }

            else -> {
                false
            }
        }
    }

    override fun scheduleRetry(api: TaskInfo, e: Throwable?) {
        val errObj = e as NetCoreException
        val apis = pendingApis
        val errType = errObj.type
        val subType = errObj.code

        if (errType == 1 && subType == 29) {
            // the api is parked until the registered engine listener picks it up again
            val engine = EngineBase.engineHolder.value
            if (engine.isMethodAllowed(errObj.msg)) {
                var listen = engineListener
                // The dispatcher is created and added to the engine's network state only while
                // engineListener is null, after the main-thread check, and is then reused for
                // every later parked call.
                if (listen == null) {
                    listen = EventDispatcher(0, this)
                    AppUtils.checkMainThread()
                    engine.networkState.add(listen)
                    engineListener = listen
                }
                apis.add(api)
            } else {
                // When the engine does not allow the method, the call is rerun at once through
                // run() and skips the base-class retry.
                apis.remove(api)
                api.run()
            }
        } else {
            apis.remove(api)
            super.scheduleRetry(api, errObj)

            // Here type 5 needs no 5xx code, unlike in shouldRetry. Only policies below level 2
            // are raised, and their attempt count restarts at 0.
            if (errType == 5 || (errType == 2 && (errObj.code / 100) == 5)) {
                var pol = api.callback
                if (pol != null && pol.level < 2) {
                    val old = LoggingPolicy.retentionName(pol.level)
                    val new = LoggingPolicy.retentionName(2)

                    val target = pol.task
                    val oldInfo = target.category

                    pol.level = 2
                    pol.attempts = 0

                    val msg = "${target.name}~ resetPolicy: $old -> $new"

                    ParcelDecoder.logError(oldInfo, null, msg, null)
                    pol.advancePolicy("reset-policy")
                }
            }
        }
    }
}
