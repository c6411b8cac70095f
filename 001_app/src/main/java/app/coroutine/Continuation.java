/*
 * Callback contract: exposes the coroutine's context and receives its result through resumeWith.
 */
package app.coroutine;

public interface Continuation{
    CoroutineContext getContext();
    void resumeWith(Object result);
}
