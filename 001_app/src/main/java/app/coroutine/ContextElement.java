/*
 * Base for a single-entry coroutine context keyed by a ContextKey, plugging into Kotlin's
 * CoroutineContext by delegating lookup, removal and combination to the interface's default
 * implementations.
 */
package app.coroutine;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.CoroutineContext;

/**
 * A context of one element: fold applies the operation once to this element, while get, minusKey
 * and plus go through CoroutineContext.Element.DefaultImpls.
 */
public abstract class ContextElement implements CoroutineElement {
    /**
     * Set once in the constructor; getKey returns it, and the default get and minusKey
     * implementations match against it.
     */
    public final ContextKey key;
    
    public ContextElement(ContextKey key) {
        this.key = key;
    }
    
    /**
     * Not final, unlike plus and fold, so subclasses may change how removal by key behaves.
     */
    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }
    
    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }
    
    @Override
    public final <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return operation.invoke(initial, this);
    }
    
    @Override
    public final ContextKey getKey() {
        return key;
    }
    
    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }
}
