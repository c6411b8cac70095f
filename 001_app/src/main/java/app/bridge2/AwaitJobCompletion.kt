package app.bridge2

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Suspends until [deferred] has completed and returns its value. */
internal fun <T> awaitJobCompletion(
        deferred: CompletableDeferred<T>
): suspend CoroutineScope.() -> T = {
    deferred.await()
}
