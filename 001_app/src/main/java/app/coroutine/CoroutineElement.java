package app.coroutine;

/**
 * One element of a coroutine context, itself a context holding just this element (kotlin's
 * CoroutineContext.Element).
 */
public interface CoroutineElement extends kotlin.coroutines.CoroutineContext.Element {
}
