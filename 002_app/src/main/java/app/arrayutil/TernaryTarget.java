/*
 * Marks call targets that three-argument call nodes dispatch to through invoke.
 */
package app.arrayutil;

/** Target for three-argument invocations. */
public abstract class TernaryTarget extends CallTarget {

    public TernaryTarget(Class targetClass, String methodName) {
        super(targetClass, methodName);
    }
}
