package app.drawable.state;

/**
 * A loop that runs queued tasks (app.job.MessageLoop).
 */
public interface TaskLoop {
    void enqueue(CancelableTask task);
}
