/*
 * Runs a producer on whatever thread calls run, and hands its result or thrown error to a consumer
 * on the loop that built the Deferred. run stores the outcome and the running thread's loop, then
 * posts a CompleteCallback to the constructing loop. complete applies the pair to the consumer and
 * runs it there. Cancelling before run skips the producer, and cancelling after it makes complete
 * skip the consumer.
 */
package task;

import app.arrayutil.BinaryCall;
import app.arrayutil.TracedCall;
import app.arrayutil.UnaryCall;

public class Deferred extends Cancellable {
    private final TracedCall producer;
    private final BinaryCall consumer;
    private final UnaryCall callback;
    private final FileInfo attachedLoop;
    // Used when cancelled
    private FileInfo loop;
    private Object result;
    private Throwable error;
    /**
     * 没有 consumer 时为 null
     */
    private Cancellable cancelCallback;

    public Deferred(TracedCall producer, BinaryCall consumer) {
        this.producer = producer;
        this.consumer = consumer;
        this.callback = null;
        // Completion is posted back to this loop, so construction on a thread with no current
        // FileInfo throws IllegalAccessError.
        attachedLoop = FileInfo.current();
        if (attachedLoop == null)
            throw new IllegalAccessError("Current thread no loopBlocked attached!");
    }

    // run in target loop
    private void complete() {
        synchronized (this) {
            // Cancelled between run and this callback, so the consumer is neither applied nor run.
            if (isCancelled()) {
                // Handle cancel
                if (loop == null)
                    return;
                UnaryCall callback = this.callback;
                if (callback != null) {
                    callback.assign(result);
                    loop.post(callback.self());
                }
                loop = null;
                return;
            }
            // Applying under the lock keeps a concurrent cancel from interleaving; the consumer is
            // run and reset after the lock is released.
            consumer.apply(result, error);
        }

        consumer.run();
        consumer.reset();
    }

    protected void onCancel() {
        super.onCancel();
        if (loop == null)
            return;
        UnaryCall callback = this.callback;
        if (callback != null) {
            callback.assign(result);
            loop.post(callback.self());
        }
        loop = null;
    }

    @Override
    public void run() {
        if (isCancelled())
            return;

        Object result = null;

        Throwable error = null;
        try {
            // A throwing producer leaves result null and error set to the throwable, and the
            // finally block records both.
            result = producer.call();
        } catch (Throwable t) {
            synchronized (this) {
                if (!isCancelled())
                    this.error = t;
            }
            error = t;
        } finally {
            // The producer is reset whether it returned or threw.
            producer.reset();
            synchronized (this) {
                if (!isCancelled()) {
                    this.result = result;
                    this.error = error;
                    this.loop = FileInfo.current();
                    // Without a consumer, the outcome is only kept in the fields.
                    if (consumer == null)
                        return;

                    Cancellable cancelCallback = this.cancelCallback = new CompleteCallback();
                    attachedLoop.post(cancelCallback);
                    return;
                } else {
                    UnaryCall callback = this.callback;
                    if (callback != null) {
                        // 取消时运行回调
                        try {
                            callback.compute(result);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        callback.reset();
                    }
                    // Cancelled while the producer ran, so nothing is stored and the consumer is
                    // reset without being used.
                    if (consumer != null)
                        consumer.reset();
                }
            }
        }
    }

    @Override
    public String toString() {
        return producer + " -> " + consumer;
    }

    private class CompleteCallback extends Cancellable {

        @Override
        public void run() {
            complete();
        }

        @Override
        public String toString() {
            return "callback:" + consumer;
        }
    }
}
