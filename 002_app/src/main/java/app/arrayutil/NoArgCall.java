package app.arrayutil;

/**
 * Zero-argument invocation node.
 *
 * <p>An {@link EmptyArgs} instance is passed to the target to satisfy the
 * shared call protocol.</p>
 */
public class NoArgCall extends AbstractNoArgCall {

    /**
     * Takes an EmptyArgs from its pool so the target always receives a state container.
     */
    public NoArgCall(NoArgTarget target, Object receiver) {
        super(target, receiver, EmptyArgs.obtain());
    }

    @Override
    public Object call() {
        return target.invoke(receiver, args);
    }
}
