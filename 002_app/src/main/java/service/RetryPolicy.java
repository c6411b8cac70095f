package service;

/**
 * Decides whether a failed RetryJob is tried again (canRetry) and keeps its schedule: retry after a
 * failure, reset after a success, cancel once the job is done.
 */
public abstract class RetryPolicy {
    public abstract boolean canRetry(RetryJob job, Object error);

    /** Schedules the next try; false, with nothing scheduled, when the error is not worth one. */
    public boolean retry(RetryJob job, Throwable error) {
        job.setRunning(false);
        if (!canRetry(job, error)) {
            return false;
        }
        schedule(job, String.valueOf(error));
        return true;
    }

    /** After a try: the job is no longer running; immediately also drops its schedule. */
    public void reset(RetryJob job, boolean immediately) {
        job.setRunning(false);
        handleRetry(job, immediately);
    }

    public void cancel(RetryJob job, boolean immediately) {
        handleRetry(job, immediately);
    }

    /** cancel with its default: bit 2 of mask leaves immediately at true. */
    public static void cancel$default(RetryPolicy policy, RetryJob job, boolean immediately, int mask, Object unused) {
        policy.cancel(job, (mask & 2) != 0 || immediately);
    }

    protected abstract void schedule(RetryJob job, String source);

    protected abstract void handleRetry(RetryJob job, boolean immediately);
}
