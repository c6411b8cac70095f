package app.im;

import app.binding.ParcelDecoder;
import app.bridge.ImEventRelay;
import app.core.ServiceBinderProvider;
import app.runtime.AppGlobals;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteCallbackList;

/**
 * Hosts the IM module. It holds the manager, the registered callbacks and the state that the
 * stub hands to binder clients.
 */
public final class ImModuleService extends ServiceBinderProvider {
    public final ImManager bridge;
    public final RemoteCallbackList callbacks = new RemoteCallbackList();
    public int state;
    public final ImModuleStub stub;
    public final ImEventRelay heartbeat;

    public ImModuleService() {
        // Reads a static field so that ImManager is initialized first
        String[] names = ImManager.NAMES;
        ImManager manager = ParcelDecoder.getConfig();
        this.bridge = manager;
        // The state starts from the manager's state at construction time.
        this.state = manager.state;
        this.stub = new ImModuleStub(this);
        this.heartbeat = new ImEventRelay(1, this);
    }

    @Override
    public final void attachContext(Context context) {
        // Startup work is posted to the main scope rather than run inside attachContext: from
        // then on the manager's state changes and messages reach the module's callbacks.
        AppGlobals.getMainScope().post(() -> {
            bridge.addStateListener(heartbeat);
            return kotlin.Unit.INSTANCE;
        });
    }

    @Override
    public final IBinder getBinder() {
        return this.stub;
    }
}
