package app.bridge2

import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Launches [block] on the dispatcher of the calling scope and blocks the current
 * thread until its result is available.
 */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
internal fun <T> runBlockingBody(
        block: suspend CoroutineScope.() -> T
): suspend CoroutineScope.() -> T = body@{
    // Throws if the calling context has no dispatcher. Both the launched block and the blocking
    // wait run on this same dispatcher.
    val interceptor = this.coroutineContext[ContinuationInterceptor]!!
    val deferred = CompletableDeferred<T>()
    GlobalScope.launch(interceptor, block = runBlockingChild(deferred, block))
    // An interrupted wait is retried for as long as the result is still pending.
    while (!deferred.isCompleted) {
        try {
            return@body runBlocking(interceptor, awaitJobCompletion(deferred))
        } catch (e: InterruptedException) {
        }
    }
    // Reached only when the result was set before a wait returned it; rethrows if the block
    // failed.
    deferred.getCompleted()
}
