/*
 * Marks call targets that one-argument call nodes dispatch to through invoke.
 */
package app.arrayutil;

/** Target for one-argument invocations. */
public abstract class UnaryTarget extends CallTarget {

    public UnaryTarget(Class targetClass, String methodName) {
        super(targetClass, methodName);
    }
}
