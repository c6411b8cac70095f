package app.bridge3;

import app.cache.DirectExecutor;

public final class InitFunction {
    /**
     * Volatile, so an instance assigned on one thread is seen by the others.
     */
    public static volatile InitFunction instance;
    public static final DirectExecutor directExecutor = new DirectExecutor(1);
    public final AsyncWaiterTask waiterTask = new AsyncWaiterTask();
}
