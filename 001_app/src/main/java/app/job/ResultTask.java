/*
 * Runs a bound function body and, unless cancelled, stores its result or thrown error, then posts
 * a DispatchTask to the MessageLoop that was current when the task was built. Cancellation is
 * checked before the body runs and again under the lock afterwards, so a cancel that races with
 * execution discards the outcome.
 */
package app.job;

import app.binding.AbstractFunction;
import app.binding.Binding;

public final class ResultTask extends CancellableTask {
    public Object value;
    public Throwable error;
    public final AbstractFunction function;
    public final MessageLoop looper;
    public final Binding callback;
    public MessageLoop callable;

    /**
     * Clears the loop recorded when execute published a result; when it is already null there is
     * nothing to clear.
     */
    @Override
    public final void onCancel() {
        if (this.callable == null) {
            return;
        }
        this.callable = null;
    }

    @Override
    public final void execute() {
        boolean cancelled = isCancelled();
        if (!cancelled) {
            Object result = null;
            Throwable exception = null;
            try {
                result = this.function.invokeBody();
            } catch (Throwable ex) {
                exception = ex;
                // Stores the error at once unless already cancelled; the locked block below writes
                // it again together with the result.
                synchronized (this) {
                    if (!isCancelled()) {
                        this.error = ex;
                    }
                }
            } finally {
                this.function.getClass();
            }
            // Cancellation may have happened while the body ran; rechecking under the same monitor
            // that cancel() uses decides whether the outcome is published or dropped.
            synchronized (this) {
                cancelled = isCancelled();
                if (cancelled) {
                    if (this.callback != null) {
                        this.callback.getClass();
                    }
                    return;
                }
                this.value = result;
                this.error = exception;
                this.callable = MessageLoop.current();
                if (this.callback != null) {
                    // Delivery happens only when a callback exists, and goes to the loop captured
                    // in the constructor rather than the loop running this method.
                    DispatchTask task = new DispatchTask(1, (Object) this);
                    this.looper.post(task);
                }
            }
        }
    }

    @Override
    public final String toString() {
        StringBuilder path = new StringBuilder();
        path.append(this.function);
        path.append(" -> ");
        path.append(this.callback);
        return path.toString();
    }

    /**
     * Must be created on a thread with a MessageLoop attached, otherwise IllegalAccessError is
     * thrown.
     */
    public ResultTask(AbstractFunction function, Binding callback) {
        this.function = function;
        this.callback = callback;
        this.looper = MessageLoop.current();
        if (this.looper == null) {
            throw new IllegalAccessError("Current thread no loopBlocked attached!");
        }
    }
}
