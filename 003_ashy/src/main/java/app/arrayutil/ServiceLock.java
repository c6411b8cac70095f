package app.arrayutil;

import app.dispatch.Dispatcher;

import java.util.concurrent.Executor;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

/**
 * A dispatcher whose loop is made on first use by the initializer (a synchronized lazy value):
 * AppGlobals.mainDispatcher holds the main looper's MessageLoop this way, and ServiceBroker takes
 * that loop with newDispatcher().
 */
public final class ServiceLock implements Dispatcher, Lazy<Object> {
    private static final Object UNSET = new Object();

    private Function0<?> initializer;
    private volatile Object value = UNSET;

    public ServiceLock(Function0<?> initializer) {
        this.initializer = initializer;
    }

    @Override
    public Object getValue() {
        Object v = value;
        if (v != UNSET) {
            return v;
        }
        synchronized (this) {
            if (value == UNSET) {
                value = initializer.invoke();
                // The initializer runs once; dropping it frees what it captured.
                initializer = null;
            }
            return value;
        }
    }

    @Override
    public boolean isInitialized() {
        return value != UNSET;
    }

    @Override
    public Object newDispatcher() {
        return getValue();
    }

    /** Work is always handed over to the loop. */
    @Override
    public boolean needsDispatch() {
        return true;
    }

    /** Runs task on the loop (a MessageLoop is an Executor). */
    @Override
    public void dispatch(Object queue, Runnable task) {
        ((Executor) getValue()).execute(task);
    }

    @Override
    public String toString() {
        return isInitialized() ? String.valueOf(value) : "Lazy value not initialized yet.";
    }
}
