/*
 * Keeps the processes whose ANRs are watched, each mapped to its AnrCallback, and ties them to the
 * remote monitor module. The map is guarded by the manager's own lock, which AnrObserver also
 * takes before reading it. updateWatcher starts an AnrObserver while the map has entries and stops
 * it once the map is empty. When the service connection comes up, each monitored process is
 * checked again with the module. removeSystemServer drops system_server locally, then sends the
 * module a transaction carrying that name.
 */
package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import app.pkg2.AppUtils;
import ipc.IMonitorModule;
import ipc.MonitorModuleProxy;
import ipc.MonitorModuleStub;
import valberen.ipc.IValbeRenService;
import monitor.AnrCallback;

import java.util.HashMap;
import java.util.Iterator;

public final class MonitorManager extends ServiceProxy {
    /**
     * Volatile so that the unlocked read in getInstance sees a fully built manager.
     */
    public static volatile MonitorManager instance;
    public final HashMap<String, AnrCallback> monitoredProcesses = new HashMap<>();
    public AnrObserver observer;

    public MonitorManager() {
        super("monitor", false);
        ValbeRenClient.getInstance().registerModule(this);
    }

    public static MonitorManager getInstance() {
        MonitorManager mgr = instance;
        if (mgr != null) {
            return mgr;
        }
        // Double-checked locking: the second null test under the class lock keeps two racing first
        // callers from each building and registering a manager.
        synchronized (MonitorManager.class) {
            if (instance == null) {
                instance = new MonitorManager();
            }
            mgr = instance;
        }
        return mgr;
    }

    @Override
    public final IInterface createInterface(IBinder binder) {
        int token = MonitorModuleStub.initToken;
        IInterface iface = binder.queryLocalInterface("ashy.earl.valberen.module.IMonitorModule");
        if (iface != null && (iface instanceof IMonitorModule)) {
            return (IMonitorModule) iface;
        }
        MonitorModuleProxy proxy = new MonitorModuleProxy();
        proxy.remote = binder;
        return proxy;
    }

    @Override
    public final void onConnectionChanged(IValbeRenService client) {
        if (client != null) {
            synchronized (this) {
                Iterator<String> procIt = monitoredProcesses.keySet().iterator();
                while (procIt.hasNext()) {
                    String str = procIt.next();
                    // A RemoteException for one process is swallowed, so the rest of the map is
                    // still checked.
                    try {
                        IMonitorModule mod = (IMonitorModule) binder;
                        ((MonitorModuleProxy) mod).checkModule(str);
                    } catch (RemoteException e) {
                    }
                }
            }
        }
    }

    public final boolean removeSystemServer() {
        AppUtils.assertMainThread();
        if (!TextUtils.isEmpty("system_server")) {
            synchronized (this) {
                monitoredProcesses.remove("system_server");
                updateWatcher();
            }
            IMonitorModule mod = (IMonitorModule) binder;
            // The transaction is sent only when a module binder exists and the service reports
            // version 65 or later; otherwise the local removal stands and false is returned.
            if (mod != null && ServiceProxy.isVersionAtLeast(65)) {
                try {
                    MonitorModuleProxy proxy = (MonitorModuleProxy) mod;
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    try {
                        obtain.writeInterfaceToken("ashy.earl.valberen.module.IMonitorModule");
                        obtain.writeString("system_server");
                        proxy.remote.transact(2, obtain, obtain2, 0);
                        // readException rethrows an error reported by the remote side; a nonzero
                        // int after it means true, and zero means false.
                        obtain2.readException();
                        return obtain2.readInt() != 0;
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (RemoteException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Called under the manager's lock, as in removeSystemServer. Example: removing the last entry
     * while an observer runs stops it and clears the field; a first entry with no observer creates
     * and starts one.
     */
    public final void updateWatcher() {
        if (monitoredProcesses.isEmpty()) {
            if (observer != null) {
                observer.stopWatching();
                observer = null;
                return;
            }
        }
        if (!monitoredProcesses.isEmpty() && observer == null) {
            observer = new AnrObserver(this);
            observer.startWatching();
        }
    }
}
