/*
 * Keeps the target, receiver and a pooled four-slot argument container; a call record is taken
 * from the target only if tracing is on at construction.
 */
package app.arrayutil;

/**
 * Shared state for four-argument calls.
 */
public abstract class AbstractQuaternaryArgCall extends QuaternaryCall {

    final CallTarget target;
    final Object receiver;
    final PooledArg4 args;

    public AbstractQuaternaryArgCall(CallTarget target, Object receiver, PooledArg4 args) {
        this.target = target;
        this.receiver = receiver;
        this.args = args;
        if (tracing) record = CallRecord.obtainFrom(target);
    }

}
