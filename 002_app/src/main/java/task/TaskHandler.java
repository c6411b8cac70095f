package task;

/**
 * A loop seen as a handler: posts tasks now or later, and can be stopped. FileInfo is the loop.
 */
public interface TaskHandler {
    Cancellable post(Cancellable task);

    Cancellable postDelayed(Cancellable task, long delayMillis);

    Cancellable postTask(Cancellable task);

    void quit();

    /** A loop served by threadCount threads named after name. */
    static TaskHandler create(String name, int threadCount) {
        return FileInfo.create(name, threadCount);
    }
}
