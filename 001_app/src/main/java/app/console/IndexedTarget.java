package app.console;

import app.shell.CancellableTask;

/**
 * Immutable pairing of a cancellable task with its integer index.
 */
public final class IndexedTarget {
    public final int index;
    public final CancellableTask target;

    public IndexedTarget(CancellableTask cancellableTask, int index) {
        this.index = index;
        this.target = cancellableTask;

    }

}
