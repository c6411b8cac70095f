/*
 * Marks call targets that two-argument call nodes dispatch to through invoke.
 */
package app.arrayutil;

/** Target for two-argument invocations. */
public abstract class BinaryTarget extends CallTarget {

    public BinaryTarget(Class targetClass, String methodName) {
        super(targetClass, methodName);
    }
}
