package task;

import android.util.SparseArray;

/**
 * A one-shot job with a timing record (tracker). start runs doRun once; the job keeps the
 * Deferreds it starts by id (a new one with the same id cancels the old), and cancel cancels them.
 * markDone and markFailed close the record.
 */
public abstract class Formatter {
    public final String name;
    protected final Tracker tracker;
    private final SparseArray<Cancellable> deferreds = new SparseArray<>();
    private boolean started;
    private boolean cancelled;
    private int state;

    public Formatter(String name) {
        this.name = name;
        this.tracker = new Tracker(name);
        tracker.mark("job-create");
    }

    public final void start() {
        synchronized (this) {
            if (started) {
                throw new IllegalStateException("already started! - " + name);
            }
            started = true;
        }
        tracker.mark("job-start");
        doRun();
    }

    protected abstract void doRun();

    public final synchronized boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        synchronized (this) {
            if (cancelled) {
                return;
            }
            cancelled = true;
        }
        cancelDeferreds();
        tracker.finish("cancel");
    }

    protected final synchronized void setState(int state) {
        this.state = state;
    }

    public final synchronized int getState() {
        return state;
    }

    protected final void startDeferred(int id, Cancellable deferred) {
        Cancellable old;
        synchronized (this) {
            old = deferreds.get(id);
            deferreds.put(id, deferred);
        }
        if (old != null && old != deferred) {
            old.cancel();
        }
    }

    /** Forgets the started Deferreds (the finishing one is still running). */
    protected final synchronized void finish() {
        deferreds.clear();
    }

    protected final void mark(String mark) {
        tracker.mark(mark);
    }

    protected final void markDone(String reason) {
        tracker.finish(reason);
    }

    protected final void markFailed(String reason) {
        tracker.finish("failed: " + reason);
    }

    private void cancelDeferreds() {
        SparseArray<Cancellable> copy;
        synchronized (this) {
            copy = deferreds.clone();
            deferreds.clear();
        }
        for (int i = 0; i < copy.size(); i++) {
            Cancellable c = copy.valueAt(i);
            if (c != null) {
                c.cancel();
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
