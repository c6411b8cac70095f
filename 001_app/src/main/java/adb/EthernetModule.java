/*
 * Client for the shell service's "ethernet" module. It reads and writes the ethernet
 * configuration, toggles the adapter, and keeps a remote callback registered so link events reach
 * the app. The four CallbackDispatchers name this class's callback methods, and both the listener
 * stub and those methods post them on the main-scope executor. On each new connection
 * onConnectionChanged runs registerListener, which adds or removes the stub depending on whether
 * the listeners list is empty. listenerRegistered carries the last known remote state between
 * calls.
 */
package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import app.job.MessageLoop;
import closure.Closures;
import app.runtime.AppGlobals;

import monitor.CallbackDispatcher;

import net.ConnectionConfig;

import ipc.EthernetManagerModuleProxy;
import ipc.IEthernetManagerModule;

import valberen.ipc.IValbeRenService;

import java.util.ArrayList;

/**
 * Client for the "ethernet" module. Unlike the other modules shown, it registers itself with
 * ValbeRenClient in its constructor and relays service events to listeners on the main scope.
 */
public final class EthernetModule extends ServiceProxy {

    /**
     * Created once in the static block and shared by EthernetListenerStub and the callback methods
     * below.
     */
    public static final CallbackDispatcher AVAILABILITY_CHANGED;
    public static final CallbackDispatcher LINK_STATE_CHANGED;
    public static final CallbackDispatcher ENABLE_CHANGED;
    public static final CallbackDispatcher CONNECT_STATE_CHANGED;

    /**
     * The app's main scope, where every event closure is posted.
     */
    public final MessageLoop executor;
    /**
     * Only its emptiness is consulted, in registerListener, to decide whether the remote callback
     * should be held.
     */
    public final ArrayList listeners;
    public final EthernetListenerStub listenerStub;
    /**
     * Cleared on disconnect, so the next connection registers the stub again.
     */
    public boolean listenerRegistered;

    public static volatile EthernetModule instance;

    static {
        AVAILABILITY_CHANGED = new CallbackDispatcher(EthernetModule.class,
                "onAvailabilityChanged", 4);
        LINK_STATE_CHANGED = new CallbackDispatcher(EthernetModule.class,
                "onLinkStateChanged", 5);
        ENABLE_CHANGED = new CallbackDispatcher(EthernetModule.class,
                "onEnableChanged", 6);
        CONNECT_STATE_CHANGED = new CallbackDispatcher(EthernetModule.class,
                "onConnectStateChanged", 7);
    }

    public static EthernetModule getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (EthernetModule.class) {
            if (instance == null) {
                instance = new EthernetModule();
            }
            return instance;
        }
    }

    public EthernetModule() {
        super("ethernet", false);
        executor = AppGlobals.getMainScope();
        listeners = new ArrayList();
        listenerStub = new EthernetListenerStub(this);
        // The fields above are set before this call because registration may call setConnection at
        // once. If the client is not installed yet, registerModule throws IllegalAccessError, so
        // getInstance fails and instance stays null.
        ValbeRenClient.getInstance().registerModule(this);
    }

    @Override
    public IInterface createInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface("ashy.earl.valberen.module.IEthernetManagerModule");
        if (local != null && local instanceof IEthernetManagerModule) {
            return (IEthernetManagerModule) local;
        }
        EthernetManagerModuleProxy proxy = new EthernetManagerModuleProxy();
        proxy.remote = binder;
        return proxy;
    }

    @Override
    public void onConnectionChanged(IValbeRenService service) {
        // On disconnect only the flag is reset; on a new connection registerListener brings the
        // stub's registration in line with the listeners list.
        if (service == null) {
            listenerRegistered = false;
        } else {
            registerListener((IEthernetManagerModule) binder);
        }
    }

    public ConnectionConfig getEthernetInfo() {
        IEthernetManagerModule ethernetService = (IEthernetManagerModule) binder;
        if (ethernetService == null) {
            return null;
        }
        try {
            // A NullPointerException or RemoteException yields an empty ConnectionConfig, while a
            // missing binder yields null, so callers can tell the two cases apart.
            return ((EthernetManagerModuleProxy) ethernetService).getConfig();
        } catch (NullPointerException | RemoteException ignore) {
            return new ConnectionConfig();
        }
    }

    public ConnectionConfig getEthernetInfo(String ifaceName) {
        IEthernetManagerModule ethernetService = (IEthernetManagerModule) binder;
        // The per-interface query needs service version 137 or later; below that the method
        // returns null, as it does when disconnected.
        if (ethernetService == null || !isVersionAtLeast(137)) {
            return null;
        }
        try {
            return ((EthernetManagerModuleProxy) ethernetService).getConfigFor(ifaceName);
        } catch (NullPointerException | RemoteException ignore) {
            return new ConnectionConfig();
        }
    }

    public boolean setEthernetConfig(ConnectionConfig config) {
        IEthernetManagerModule ethernetService = (IEthernetManagerModule) binder;
        if (ethernetService == null) {
            return false;
        }
        try {
            ((EthernetManagerModuleProxy) ethernetService).setConfig(config);
            return true;
        } catch (NullPointerException | RemoteException ignore) {
            return false;
        }
    }

    public void setEnabled(boolean enabled) {
        IEthernetManagerModule ethernetService = (IEthernetManagerModule) binder;
        if (ethernetService == null) {
            return;
        }
        try {
            EthernetManagerModuleProxy proxy = (EthernetManagerModuleProxy) ethernetService;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("ashy.earl.valberen.module.IEthernetManagerModule");
                data.writeInt(enabled ? 1 : 0);
                // Code 6 carries 1 or 0. The int in the reply is read and dropped, and
                // RemoteException is swallowed, so callers get no result.
                proxy.remote.transact(6, data, reply, 0);
                reply.readException();
                reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException ignore) {
        }
    }

    public boolean registerListener(IEthernetManagerModule service) {
        // No listeners but still registered means the stub is removed. The finally block clears
        // listenerRegistered even when removal throws, so a failed removal returns false and is
        // not retried.
        if (listeners.isEmpty()) {
            if (listenerRegistered) {
                try {
                    ((EthernetManagerModuleProxy) service).removeCallback(listenerStub);
                } catch (RemoteException ignore) {
                    return false;
                } finally {
                    listenerRegistered = false;
                }
            }
        } else if (!listenerRegistered) {
            // Listeners present but not registered: service version 17 or later gets addCallback,
            // while older services get code 4 sent directly with only the stub.
            try {
                if (ValbeRenClient.getInstance().getServiceVersion() >= 17) {
                    ((EthernetManagerModuleProxy) service).addCallback(listenerStub);
                } else {
                    Log.w("ShellClient", "Please update magic shell server " +
                            "for ethernet link state change listener!");
                    EthernetManagerModuleProxy proxy = (EthernetManagerModuleProxy) service;
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("ashy.earl.valberen.module.IEthernetManagerModule");
                        data.writeStrongInterface(listenerStub);
                        proxy.remote.transact(4, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
                // Set only after either path finishes without a RemoteException.
                listenerRegistered = true;
            } catch (RemoteException ignore) {
                return false;
            }
        }
        // true also covers the cases that need no call: no listeners and nothing registered, or
        // listeners and already registered.
        return true;
    }

    // LISTENER CALLBACKS {
    // The methods the dispatchers above name; each runs its dispatcher on executor, as the
    // listener stub does for the events the module reports.

    public final void onAvailabilityChanged(String iface, boolean available) {
        // Each callback only posts its dispatcher with the same arguments; e.g.
        // onLinkStateChanged("eth0", true) posts LINK_STATE_CHANGED bound to this, "eth0" and
        // true.
        executor.post(Closures.bind(AVAILABILITY_CHANGED, this, iface, available));
    }

    public final void onLinkStateChanged(String iface, boolean up) {
        executor.post(Closures.bind(LINK_STATE_CHANGED, this, iface, up));
    }

    public final void onEnableChanged(String iface, boolean enabled) {
        executor.post(Closures.bind(ENABLE_CHANGED, this, iface, enabled));
    }

    public final void onConnectStateChanged(String iface, int state) {
        // state is passed through as an int with no range check.
        executor.post(Closures.bind(CONNECT_STATE_CHANGED, this, iface, state));
    }

    // LISTENER CALLBACKS }
}
