package app.arrayutil;

/**
 * One-argument call node whose argument can be replaced between runs with assign or compute.
 */
public abstract class UnaryCall extends TracedCall {
    /**
     * Replaces the argument of this call.
     *
     * @param value new argument value
     */
    public abstract void assign(Object value) ;

    /**
     * Replaces the argument and runs the call.
     *
     * @param value new argument value
     * @return raw call result
     */
    public abstract Object compute(Object value);
}
