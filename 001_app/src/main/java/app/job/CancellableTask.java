/*
 * Base class for tasks that can be cancelled once from any thread and may be attached to a
 * TaskNode queued on a MessageLoop; cancelling detaches that node and asks its loop to remove it.
 */
package app.job;

public abstract class CancellableTask implements app.drawable.state.CancelableTask {
    public boolean cancelled;
    public TaskNode owner;

    public abstract void execute();

    public void onCancel() {
    }

    /**
     * Returns false and leaves the owner unset once the task is cancelled, so a cancelled task is
     * not attached to a node again.
     */
    public final synchronized boolean setOwner(TaskNode owner) {
        if (isCancelled()) {
            return false;
        }
        this.owner = owner;
        return true;
    }

    public final synchronized boolean isCancelled() {
        return this.cancelled;
    }

    public final void cancel() {
        TaskNode ownerNode;
        synchronized (this) {
            if (!this.cancelled) {
                this.cancelled = true;
                ownerNode = this.owner;
                this.owner = null;
                onCancel();
            } else {
                return;
            }
        }
        // The owner captured under the lock is removed after the lock is released; a repeated
        // cancel returns early above, so removal happens at most once.
        if (ownerNode != null) {
            MessageLoop loop = ownerNode.loop;
            if (loop != null) {
                loop.removeTask(ownerNode);
            }
        }
    }
}
