/*
 * Relays a binder death notification to the static ServiceConnector.onBinderDied handler for the
 * connector given at construction.
 */
package app.pkg2;

import android.os.IBinder;

public final class BinderDeathListener implements IBinder.DeathRecipient {
    public final ServiceConnector owner;

    @Override
    public final void binderDied() {
        ServiceConnector.onBinderDied(owner);
    }

    public BinderDeathListener(ServiceConnector owner) {
        this.owner = owner;
    }
}
