package app.arrayutil;

/**
 * Two-argument call node; apply rewrites both arguments before a later run.
 */
public abstract class BinaryCall extends TracedCall {
    /**
     * Replaces both arguments of this call.
     *
     * @param first first argument value
     * @param second second argument value
     */
    public abstract void apply(Object first, Object second);


}
