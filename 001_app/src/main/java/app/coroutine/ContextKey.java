package app.coroutine;

/**
 * Identifies one kind of element in a coroutine context (kotlin's CoroutineContext.Key).
 */
public interface ContextKey extends kotlin.coroutines.CoroutineContext.Key<kotlin.coroutines.CoroutineContext.Element> {
}
