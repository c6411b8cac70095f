/*
 * Holds the target, receiver and a pooled two-slot argument container; apply rewrites both slots
 * in place, so the next call sees the new values.
 */
package app.arrayutil;

/**
 * Shared state for two-argument calls.
 */
public abstract class AbstractBinaryArgCall extends BinaryCall {

    final CallTarget target;
    final Object receiver;
    final PooledArg2 args;

    public AbstractBinaryArgCall(CallTarget target, Object receiver, PooledArg2 args) {
        this.target = target;
        this.receiver = receiver;
        this.args = args;
        if (tracing) record = CallRecord.obtainFrom(target);
    }

    @Override
    public void apply(Object first, Object second) {
        this.args.first=first;
        this.args.second=second;
    }
}
