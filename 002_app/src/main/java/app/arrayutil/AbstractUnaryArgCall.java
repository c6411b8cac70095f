/*
 * Keeps the target, receiver and a pooled one-slot argument container; assign swaps the value in
 * place, so a node can be rerun with new input.
 */
package app.arrayutil;

/**
 * Shared state for single-argument calls.
 */
public abstract class AbstractUnaryArgCall extends UnaryCall {

    final CallTarget target;
    final Object receiver;
    final PooledArg1 args;

    public AbstractUnaryArgCall(CallTarget target, Object receiver, PooledArg1 args) {
        this.target = target;
        this.receiver = receiver;
        this.args = args;
        if (tracing) record = CallRecord.obtainFrom(target);
    }

    @Override
    public void assign(Object value) {
        this.args.value=value;
    }
}
