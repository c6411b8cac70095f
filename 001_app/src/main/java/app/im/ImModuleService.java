package app.im;

import app.binding.ParcelDecoder;
import app.bridge.ImEventRelay;
import app.bridge.TaskRunner;
import app.core.ServiceBinderProvider;
import app.job.FunctionTask;
import app.runtime.AppGlobals;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteCallbackList;

/**
 * Hosts the IM module. It holds the manager, the registered callbacks and the revision that the
 * stub hands to binder clients.
 */
public final class ImModuleService extends ServiceBinderProvider {
    public final ImManager bridge;
    public final RemoteCallbackList callbacks = new RemoteCallbackList();
    public int revision;
    public final ImModuleStub stub;
    public final ImEventRelay heartbeat;

    public ImModuleService() {
        // Reads a static field so that ImManager is initialized first
        String[] names = ImManager.NAMES;
        ImManager manager = ParcelDecoder.getConfig();
        this.bridge = manager;
        // The revision starts from the manager's state at construction time.
        this.revision = manager.state;
        this.stub = new ImModuleStub(this);
        this.heartbeat = new ImEventRelay(1, this);
    }

    @Override
    public final void attachContext(Context context) {
        // Startup work is posted to the main scope rather than run inside attachContext.
        AppGlobals.getMainScope().post(new FunctionTask(new TaskRunner(22, this)));
    }

    @Override
    public final IBinder getBinder() {
        return this.stub;
    }
}
