package app.arrayutil;

import kotlin.Function;

/**
 * Abstract base for calls that dispatch to a known target object.
 * <p>
 * The target assigns an integer id at construction time so traced
 * invocations can be grouped by it.
 */
public abstract class CallTarget implements Function<Object> {

    /**
     * Shared with CallRecord.obtainFor, which draws its name-keyed ids from the same counter.
     */
    private static int nextId;
    /** Stable numeric identity for this target instance. */
    public  final int id;

    public final Class targetClass;
    public final String methodName;

    protected CallTarget(Class targetClass, String methodName) {
        this.targetClass = targetClass;
        this.methodName = methodName;
        this.id = allocateId();
    }

    /**
     * Allocates a global target id.
     * <p>
     * The ids are monotonic process-local identifiers.
     *
     * @return the next available target id
     */
    public static synchronized int allocateId() {
        // Post-increment under the class lock hands out 0, then 1, 2 and so on, and wraps to
        // negative values after Integer.MAX_VALUE.
        return nextId++;
    }

    /**
     * Invokes the target method using a target object and prebuilt state container.
     *
     * @param target concrete object to dispatch to
     * @param state  state or argument container required by the generated call
     * @return method result
     */
    public abstract Object invoke(Object target, Poolable state);
}
