/*
 * Base for callers that want the result of a package data removal. Each instance owns a stub bound
 * to the loop from MessageLoop.current(), and detachObserver cuts the link so that later results
 * are ignored.
 */
package adb;

import app.job.MessageLoop;
import monitor.CallbackDispatcher;

public abstract class PackageDataObserver {
    public static final CallbackDispatcher onRemoveCompletedMethod = new CallbackDispatcher(PackageDataObserver.class, "onRemoveCompleted", 12);
    public final PackageDataObserverStub stub = new PackageDataObserverStub(this, MessageLoop.current());

    public void onRemoveCompleted() {
    }

    public final void detachObserver() {
        PackageDataObserverStub stub = this.stub;
        int i = PackageDataObserverStub.baseCode;
        synchronized (stub) {
            stub.observer = null;
        }
    }
}
