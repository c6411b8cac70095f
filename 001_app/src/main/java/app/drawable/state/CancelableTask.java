package app.drawable.state;

/**
 * A queued task that can be cancelled (app.job.CancellableTask).
 */
public interface CancelableTask {
    void cancel();

    boolean isCancelled();
}
