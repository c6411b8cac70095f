/*
 * Base for posted work that can be cancelled once. cancel sets the flag, detaches the owning token
 * and calls onCancel under the lock, then removes the token from its loop and calls onCancelled
 * outside it. attach refuses a task that is already cancelled.
 */
package task;

public abstract class Cancellable {
    private boolean cancelled;
    private FileInfo.Token owner;

    public final void cancel() {
        FileInfo.Token token;
        synchronized (this) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            token = owner;
            owner = null;
            onCancel();
        }
        if (token != null) {
            FileInfo loop = token.loop;
            if (loop != null) {
                loop.remove(token);
            }
        }
        onCancelled();
    }

    public final synchronized boolean isCancelled() {
        return cancelled;
    }

    protected void onCancel() {
    }

    protected void onCancelled() {
    }

    final synchronized boolean attach(FileInfo.Token token) {
        if (isCancelled())
            return false;
        owner = token;
        return true;
    }

    public abstract void run();
}
