/*
 * Builds a three-argument node by filling a pooled container, then on call passes the receiver and
 * container to the target's invoke.
 */
package app.arrayutil;

/**
 * Three-argument invocation node.
 */
public class TernaryArgCall extends AbstractTernaryArgCall {

    public TernaryArgCall(TernaryTarget target, Object receiver, Object first, Object second, Object third) {
        super(target, receiver, PooledArg3.obtain(first, second, third));
    }

    @Override
    public Object call() {
        return target.invoke(receiver, args);
    }
}
