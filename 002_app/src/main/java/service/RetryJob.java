package service;

/**
 * One piece of work that a RetryPolicy runs again after a failure. run does the work; tag, name and
 * label name it in the log. While it runs, a retry that comes due is skipped.
 */
public abstract class RetryJob {
    public final String tag;
    public final String name;
    public final String label;
    public final RetryPolicy policy;
    private volatile boolean running;
    private Retrier retrier;

    public RetryJob(String tag, String name, String label, RetryPolicy policy) {
        this.tag = tag;
        this.name = name;
        this.label = label;
        this.policy = policy;
    }

    public abstract void run();

    public final void execute() {
        run();
    }

    public final boolean isRunning() {
        return running;
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    public final synchronized Retrier getRetrier() {
        return retrier;
    }

    public final synchronized void setRetrier(Retrier retrier) {
        this.retrier = retrier;
    }
}
