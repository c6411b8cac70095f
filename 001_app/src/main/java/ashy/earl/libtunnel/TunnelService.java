/*
 * Bound service that hands out one TunnelServiceStub binder and tracks active TunnelConnection
 * objects in a shared map. On destroy it logs and stops any leftover connections, then releases
 * the native manager at most once through a flag guarded by the service's own monitor.
 */
package ashy.earl.libtunnel;

import app.binding.ParcelDecoder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.tunnel.service.TunnelConnection;
import app.tunnel.service.TunnelServiceStub;

import java.util.Collection;
import java.util.HashMap;

public class TunnelService extends Service {
    public static final int DEFAULT_VALUE;
    /**
     * onDestroy locks this map itself while it walks the values, so other code that changes the
     * map should take the same lock.
     */
    public final HashMap tunnels = new HashMap();
    public boolean nativeManagerStarted = false;
    /**
     * Created together with the service and returned from every onBind call, so all bound clients
     * share one binder.
     */
    public final TunnelServiceStub binder = new TunnelServiceStub(this);

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public final void onDestroy() {
        ParcelDecoder.logInfo("TunnelService", "TunnelService destroyed");
        synchronized (this.tunnels) {
            // Active tunnels, if any, are stopped before the native manager is shut down
            if (!this.tunnels.isEmpty()) {
                ParcelDecoder.logError("TunnelService", null, "Service destroyed with " + this.tunnels.size() + " active tunnels, cleaning up", null);
                for (TunnelConnection connection : (Collection<TunnelConnection>) this.tunnels.values()) {
                    connection.stop();
                }
            }
        }
        shutdownNativeManager();
        // The super call comes last, after both connection and native cleanup.
        super.onDestroy();
    }

    /**
     * Synchronized on the service and idempotent: once the flag is cleared, later calls do
     * nothing, so the manager is never shut down twice.
     */
    public final synchronized void shutdownNativeManager() {
        if (this.nativeManagerStarted) {
            ParcelDecoder.logInfo("TunnelService", "shutdownNativeManager");
            TunnelNative.shutdownManager();
            this.nativeManagerStarted = false;
        }
    }
}
