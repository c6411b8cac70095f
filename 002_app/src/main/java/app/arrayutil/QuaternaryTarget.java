/*
 * Marks call targets that four-argument call nodes dispatch to through invoke.
 */
package app.arrayutil;

/** Target for four-argument invocations. */
public abstract class QuaternaryTarget extends CallTarget {

    public QuaternaryTarget(Class targetClass, String methodName) {
        super(targetClass, methodName);
    }
}
