package app.shell;

import android.os.SystemClock;

public abstract class CancellableTask {
    public final String taskName;
    public final long startTime;

    /**
     * Uptime does not jump when the wall clock is changed, so startTime suits elapsed-time checks.
     */
    public CancellableTask(String taskName) {
        this.taskName = taskName;
        this.startTime = SystemClock.uptimeMillis();
    }

    public String abortReason;

    /**
     * Only the first caller records a reason. Later calls get AbortException rethrown unchecked,
     * and onAbort is not run again. onAbort runs outside the lock, after the reason is set.
     */
    public final void abort(String source) {
        try {
            synchronized (this) {
                if (abortReason != null) {
                    throw new AbortException("Already abort by " + abortReason);
                }
                abortReason = source;
            }
            onAbort(source);
        } catch (AbortException e) {
            throw throwUnchecked(e);
        }
    }

    public abstract void onAbort(String source);

    public final synchronized String getAbortReason() {
        return abortReason;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
