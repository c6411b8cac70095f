/*
 * Context keyed by ContextKey: get, minusKey and plus manage elements, and fold walks them with a
 * raw Function2.
 */
package app.coroutine;

import kotlin.jvm.functions.Function2;

public interface CoroutineContext {
    
    CoroutineElement minusKey(ContextKey contextKey);
    
    CoroutineContext plus(CoroutineContext coroutineContext);
    
    Object fold(Object initial, Function2 operation);
    
    CoroutineContext get(ContextKey contextKey);
}
