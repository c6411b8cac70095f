/*
 * Marks call targets that no-argument call nodes dispatch to.
 */
package app.arrayutil;

public abstract class NoArgTarget extends CallTarget {

    public NoArgTarget(Class targetClass, String methodName) {
        super(targetClass, methodName);
    }
}
