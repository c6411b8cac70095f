package app.bridge2

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.completeWith

/**
 * Runs [block] in the launching scope and completes [deferred] with its value,
 * or exceptionally with whatever it threw.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun <T> runBlockingChild(
        deferred: CompletableDeferred<T>,
        block: suspend CoroutineScope.() -> T
): suspend CoroutineScope.() -> Unit = {
    deferred.completeWith(runCatching { block() })
}
