package app.arrayutil;

/**
 * Single-argument invocation node.
 *
 * <p>The single argument is stored in a pooled {@link PooledArg1} container.</p>
 */
public class UnaryArgCall extends AbstractUnaryArgCall {

    public UnaryArgCall(UnaryTarget target, Object receiver, Object value) {
        super(target, receiver, PooledArg1.obtain(value));
    }

    @Override
    public Object call() {
        return target.invoke(receiver, args);
    }
    @Override
    public Object compute(Object value) {
        // Overwrites the pooled argument in place, so later runs of this node also see this value.
        this.args.value=value;
        return call();
    }
}
