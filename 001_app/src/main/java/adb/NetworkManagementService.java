/*
 * Client for the network management module, serving local NetworkListener observers. The observer
 * stub is registered with the module only while at least one listener exists and both the
 * connection and the binder are up. The registered flag records whether that registration
 * succeeded, so addObserver can retry it. Events arrive on NetworkEventObserverStub, which posts
 * the static bindings below to handler, the main scope loop.
 */
package adb;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.job.MessageLoop;
import app.binding.ValueBinding;
import app.pkg2.FileLogAction;
import app.network.NetworkListener;
import ashy.earl.common.util.ListenerList;
import app.runtime.AppGlobals;
import ipc.INetworkManagementModule;
import ipc.NetworkManagementModuleProxy;
import ipc.NetworkManagementModuleStub;
import valberen.ipc.IValbeRenService;
import monitor.CallbackDispatcher;
import sorting.ActionBuilder;

public final class NetworkManagementService extends ServiceProxy {
    public static volatile NetworkManagementService instance;
    public final MessageLoop handler = AppGlobals.getMainScope();
    public final ListenerList observers = new ListenerList();
    /**
     * Built with this service so that the stub can reach handler and the static bindings; this
     * same stub object is the one registered with the module.
     */
    public final NetworkEventObserverStub observerStub = new NetworkEventObserverStub(this);
    /**
     * True only after registerListener returned without a RemoteException; it is cleared on
     * failure or when the connection or binder is missing.
     */
    public boolean registered;
    /**
     * Each static binding pairs this class with a callback method name and an id;
     * NetworkEventObserverStub posts them with the decoded arguments.
     */
    public static final CallbackDispatcher interfaceStatusChangedMethod = new CallbackDispatcher(NetworkManagementService.class, "interfaceStatusChanged", 8);
    public static final CallbackDispatcher interfaceLinkStateChangedMethod = new CallbackDispatcher(NetworkManagementService.class, "interfaceLinkStateChanged", 9);
    public static final FileLogAction interfaceAddedMethod = new FileLogAction(NetworkManagementService.class, "interfaceAdded", 1);
    public static final FileLogAction interfaceRemovedMethod = new FileLogAction(NetworkManagementService.class, "interfaceRemoved", 2);
    public static final CallbackDispatcher addressUpdatedMethod = new CallbackDispatcher(NetworkManagementService.class, "addressUpdated", 10);
    public static final CallbackDispatcher addressRemovedMethod = new CallbackDispatcher(NetworkManagementService.class, "addressRemoved", 11);
    public static final FileLogAction routeRemovedMethod = new FileLogAction(NetworkManagementService.class, "routeRemoved", 3);
    public static final FileLogAction routeUpdatedMethod = new FileLogAction(NetworkManagementService.class, "routeUpdated", 4);

    public NetworkManagementService() {
        super("network-management", false);
        ValbeRenClient.getInstance().registerModule(this);
    }

    public static NetworkManagementService getInstance() {
        NetworkManagementService mgr = instance;
        if (mgr != null) {
            return mgr;
        }
        synchronized (NetworkManagementService.class) {
            if (instance == null) {
                instance = new NetworkManagementService();
            }
            mgr = instance;
        }
        return mgr;
    }

    /**
     * Adds an observer of the module's interface events; the first one registers the stub.
     */
    public final void addObserver(NetworkListener listener) {
        // Only a successful add while no registration holds triggers another attempt, which reuses
        // the connection logic with the current shell value.
        if (observers.add(listener) && !registered) {
            onConnectionChanged(shell);
        }
    }

    @Override
    public final IInterface createInterface(IBinder binder) {
        int token = NetworkManagementModuleStub.initToken;
        IInterface iface = binder.queryLocalInterface("ashy.earl.valberen.module.INetworkManagementModule");
        // An in-process module is returned as it is; a remote binder gets a
        // NetworkManagementModuleProxy that sends transactions through it.
        if (iface != null && (iface instanceof INetworkManagementModule)) {
            return (INetworkManagementModule) iface;
        }
        NetworkManagementModuleProxy proxy = new NetworkManagementModuleProxy();
        proxy.remote = binder;
        return proxy;
    }

    @Override
    public final void onConnectionChanged(IValbeRenService client) {
        // Registration needs both a live client and the module binder; if either is null the flag
        // is cleared, so a later addObserver or connection change registers again.
        if (client != null && binder != null) {
            // With no listeners nothing is registered, and the flag keeps its old value.
            if (this.observers.listeners.size() > 0) {
                try {
                    INetworkManagementModule mod = (INetworkManagementModule) binder;
                    ((NetworkManagementModuleProxy) mod).registerListener(this.observerStub);
                    this.registered = true;
                    return;
                } catch (RemoteException e) {
                    // A failed registration leaves registered false, so the next added observer
                    // retries.
                    this.registered = false;
                    return;
                }
            }
            return;
        }
        this.registered = false;
    }

    // OBSERVER CALLBACKS {
    // The methods the bindings above name; each runs its binding on handler, as the observer stub
    // does for the events the module reports.

    public final void interfaceStatusChanged(String iface, boolean up) {
        // Example: interfaceStatusChanged("wlan0", true) builds interfaceStatusChangedMethod with
        // this service and both arguments, posts it, and returns before the binding runs.
        handler.post(ActionBuilder.build(interfaceStatusChangedMethod, this, iface, up));
    }

    public final void interfaceLinkStateChanged(String iface, boolean up) {
        handler.post(ActionBuilder.build(interfaceLinkStateChangedMethod, this, iface, up));
    }

    public final void interfaceAdded(String iface) {
        handler.post(new ValueBinding(interfaceAddedMethod, this, iface));
    }

    public final void interfaceRemoved(String iface) {
        handler.post(new ValueBinding(interfaceRemovedMethod, this, iface));
    }

    /**
     * The address and route callbacks pass their parcelables through unchanged, null included; the
     * stub produces null when the presence flag is zero.
     */
    public final void addressUpdated(String iface, LinkAddress address) {
        handler.post(ActionBuilder.build(addressUpdatedMethod, this, iface, address));
    }

    public final void addressRemoved(String iface, LinkAddress address) {
        handler.post(ActionBuilder.build(addressRemovedMethod, this, iface, address));
    }

    public final void routeUpdated(RouteInfo route) {
        handler.post(new ValueBinding(routeUpdatedMethod, this, route));
    }

    public final void routeRemoved(RouteInfo route) {
        handler.post(new ValueBinding(routeRemovedMethod, this, route));
    }

    // OBSERVER CALLBACKS }
}
