package app.arrayutil;

/**
 * Four-argument invocation node.
 *
 * <p>The four arguments are stored in a pooled {@link PooledArg4} container.</p>
 */
public class QuaternaryArgCall extends AbstractQuaternaryArgCall {

    /**
     * All four arguments go into a pooled PooledArg4 that the target reads on every call.
     */
    public QuaternaryArgCall(QuaternaryTarget target, Object receiver, Object first, Object second, Object third, Object fourth) {
        super(target, receiver, PooledArg4.obtain(first, second, third, fourth));
    }

    @Override
    public Object call() {
        return target.invoke(receiver, args);
    }
}
