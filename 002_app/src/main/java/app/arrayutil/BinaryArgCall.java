package app.arrayutil;

/**
 * Two-argument invocation node.
 *
 * <p>The two arguments are stored in a pooled {@link PooledArg2} container.</p>
 */
public class BinaryArgCall extends AbstractBinaryArgCall {

    /**
     * Both arguments go into a pooled PooledArg2 that the target reads on every call.
     */
    public BinaryArgCall(BinaryTarget target, Object receiver, Object first, Object second) {
        super(target, receiver, PooledArg2.obtain(first, second));
    }

    @Override
    public Object call() {
        return target.invoke(receiver, args);
    }
}
