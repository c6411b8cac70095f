/*
 * Forwards connection-close events to ImManager.reportError on the manager's appHandler. It passes
 * the stored target with a DeviceState holding "connectionClosed" for a plain close, or with the
 * exception itself for an error close.
 */
package app.im;

import app.binding.BoundFunction;
import app.http.CallbackAdapter;
import app.profile.install.ConnectionCallback;
import app.profile.install.DeviceState;

public final class ConnectionListener implements ConnectionCallback {
    public final ImManager manager;
    public final Object target;

    public ConnectionListener(ImManager im, Object obj) {
        this.manager = im;
        this.target = obj;
    }

    @Override
    public final void connectionClosed() {
        // The BoundFunction runs when the handler processes the posted message, not during this
        // callback.
        this.manager.appHandler.post(new BoundFunction(new CallbackAdapter(2, this.manager, ImManager.class, "reportError", "reportError(Ljava/lang/Object;Ljava/lang/Throwable;)V", 0, 4), this.target, new DeviceState("connectionClosed"), 1));
    }

    @Override
    public final void connectionClosedOnError(Exception e) {
        this.manager.appHandler.post(new BoundFunction(new CallbackAdapter(2, this.manager, ImManager.class, "reportError", "reportError(Ljava/lang/Object;Ljava/lang/Throwable;)V", 0, 5), this.target, e, 1));
    }

    @Override
    public final void reconnectionSuccessful() {
        // Reconnection is not expected here, so reaching this method throws IllegalStateException.
        throw new IllegalStateException("Reconnection Manager should not run.");
    }
}
