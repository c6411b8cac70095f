/*
 * Client for the network stats manager module that only converts the module's binder into an
 * interface. A local BinderHolder from the same process is used directly, and any other binder is
 * wrapped in a NetworkStatsManagerModuleProxy. Unlike the monitor and network management clients,
 * it has no getInstance and does not register itself with ValbeRenClient.
 */
package adb;

import android.os.IBinder;
import android.os.IInterface;

import ipc.BinderHolder;
import ipc.NetworkStatsManagerModuleProxy;
import ipc.NetworkStatsManagerModuleStub;

public final class NetworkStatsService extends ServiceProxy {
    public static NetworkStatsService instance;

    public NetworkStatsService(String name, boolean y) {
        super(name, y);
    }

    @Override
    public final IInterface createInterface(IBinder binder) {
        int token = NetworkStatsManagerModuleStub.initToken;
        IInterface iface = binder.queryLocalInterface("ashy.earl.valberen.module.INetworkStatsManagerModule");
        if (iface != null && (iface instanceof BinderHolder)) {
            return (BinderHolder) iface;
        }
        NetworkStatsManagerModuleProxy proxy = new NetworkStatsManagerModuleProxy();
        proxy.remote = binder;
        return proxy;
    }
}
