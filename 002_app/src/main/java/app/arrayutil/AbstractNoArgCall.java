/*
 * Keeps the target, receiver and an empty argument container for a no-argument call, taking a call
 * record from the target when tracing is on.
 */
package app.arrayutil;

/**
 * Shared state for no-argument calls.
 */
public abstract class AbstractNoArgCall extends TracedCall {

    final CallTarget target;
    final Object receiver;
    final EmptyArgs args;

    public AbstractNoArgCall(CallTarget target, Object receiver, EmptyArgs emptyArgs) {
        this.target = target;
        this.receiver = receiver;
        this.args = emptyArgs;
        if (tracing) record = CallRecord.obtainFrom(target);
    }

}
