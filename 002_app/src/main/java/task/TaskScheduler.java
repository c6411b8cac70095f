package task;

/**
 * A loop seen as a scheduler of tasks. FileInfo is the loop.
 */
public interface TaskScheduler {
    Cancellable postTask(Cancellable task);

    Cancellable postTaskDelayed(Cancellable task, long delayMillis);
}
