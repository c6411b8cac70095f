package app.looper;

/**
 * Base of the tokens that name what a posted task runs. instanceCount counts the tokens made,
 * under the class lock, as the bindings of app.binding do.
 */
public abstract class TaskCounter {
    public static int instanceCount;
}
