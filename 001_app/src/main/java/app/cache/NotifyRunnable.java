/*
 * Carries one result code and its payload to the owning AssetLoader's callback when an executor
 * runs it, so postCallback can pick the thread.
 */
package app.cache;

import java.io.Serializable;

public final class NotifyRunnable implements Runnable {

    public final AssetLoader owner;

    public final int code;

    public final Serializable data;

    public NotifyRunnable(AssetLoader owner, int code, Serializable data) {
        this.owner = owner;
        this.code = code;
        this.data = data;
    }

    @Override
    public final void run() {
        owner.callback.onResultReceived(code, data);
    }
}
