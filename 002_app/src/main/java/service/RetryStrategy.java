package service;

/** Retries on growing delays: each job gets its own RetryController.RetryTimer on first failure. */
public abstract class RetryStrategy extends RetryPolicy {
    @Override
    protected void schedule(RetryJob job, String source) {
        RetryController.RetryTimer timer = (RetryController.RetryTimer) job.getRetrier();
        if (timer == null) {
            timer = new RetryController.RetryTimer(job);
            job.setRetrier(timer);
        }
        timer.advancePolicy(source);
    }
}
