package app.dispatch;

/**
 * Something that runs tasks on a loop of its own: it hands out that loop (created on first use),
 * says whether a task must be handed over to it instead of running in place, and takes such
 * tasks.
 */
public interface Dispatcher {
    /** The loop this dispatcher stands for, created on first use. */
    Object newDispatcher();

    /** True when the calling thread must hand its work to this dispatcher. */
    boolean needsDispatch();

    /** Runs [task] on this dispatcher's loop; [queue] is the queue the task came from. */
    void dispatch(Object queue, Runnable task);
}
