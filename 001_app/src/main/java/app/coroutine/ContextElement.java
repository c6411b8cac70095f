package app.coroutine;

import functions.Function2;

import util.Closer;

/**
 * A context of one element: fold applies the operation once to this element, while get, minusKey
 * and plus go through Closer.
 */
public abstract class ContextElement implements CoroutineElement {
    public final ContextKey key;
    
    public ContextElement(ContextKey key) {
        this.key = key;
    }
    
    public CoroutineElement minusKey(ContextKey key) {
        return Closer.removeElement(this, key);
    }
    
    public final CoroutineContext plus(CoroutineContext context) {
        return Closer.addContext(this, context);
    }
    
    public final Object fold(Object initial, Function2 operation) {
        return operation.invoke(initial, this);
    }
    
    @Override
    public final ContextKey getKey() {
        return key;
    }
    
    public CoroutineContext get(ContextKey key) {
        return Closer.getElement(this, key);
    }
}
