/*
 * Keeps the target, receiver and a pooled three-slot argument container for a three-argument call,
 * recording against the target when tracing is on.
 */
package app.arrayutil;

/**
 * Shared state for three-argument calls.
 */
public abstract class AbstractTernaryArgCall extends TernaryCall {

    final CallTarget target;
    final Object receiver;
    final PooledArg3 args;

    public AbstractTernaryArgCall(CallTarget target, Object receiver, PooledArg3 args) {
        this.target = target;
        this.receiver = receiver;
        this.args = args;
        if (tracing) record = CallRecord.obtainFrom(target);
    }
}
