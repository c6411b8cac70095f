package adb;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import valberen.ipc.IValbeRenService;

/**
 * Base of every client of a named module of the shell service. ValbeRenClient hands each
 * registered module the service (or null when it is lost); the module then asks the service for
 * its own binder by name and converts it through createInterface. binder is null while there is
 * no connection.
 */
public abstract class ServiceProxy {

    public static boolean debugEnabled = false;

    public final String serviceName;
    /**
     * Set by ValbeRenClient.registerModule once the module is registered; only then do later
     * connections and losses reach it.
     */
    public boolean connected;
    public IInterface binder;
    public IValbeRenService shell;

    public ServiceProxy(String serviceName) {
        this(serviceName, true);
    }

    /**
     * With autoRegister the module registers itself here, before subclass fields are set, and
     * attachContext and setConnection may already be called. Registering throws if the client is
     * not installed yet or the name is taken.
     */
    public ServiceProxy(String serviceName, boolean autoRegister) {
        this.serviceName = serviceName;
        if (autoRegister) {
            ValbeRenClient.getInstance().registerModule(this);
        }
    }

    // BASE INTERFACE {

    public abstract IInterface createInterface(IBinder binder);

    public void onConnectionChanged(IValbeRenService service) {
    }

    public void onRelease() {
    }

    public void attachContext(Context context) {
    }

    // BASE INTERFACE }

    /**
     * The module's interface, the same object as binder.
     */
    public IInterface getService() {
        return binder;
    }

    /**
     * The version is -1 while disconnected, so every check fails until a connection reports one.
     */
    public static boolean isVersionAtLeast(int requiredVersion) {
        int version = ValbeRenClient.getInstance().getServiceVersion();
        if (version < requiredVersion) {
            if (debugEnabled) {
                Log.w("ShellClient", "service module version too low, require version:" + requiredVersion
                        + ", current:" + version);
            }
            return false;
        }
        return true;
    }

    /**
     * The power module's client.
     */
    public static PowerManagerModule power() {
        return PowerManagerModule.getInstance();
    }

    public static boolean isSupported(int requiredVersion) {
        return isVersionAtLeast(requiredVersion);
    }

    /**
     * Runs task now when the service is connected with a known version; otherwise it is queued and
     * runs on the next connection. It never blocks.
     */
    public static void onReady(Runnable task) {
        ValbeRenClient client = ValbeRenClient.getInstance();
        synchronized (client) {
            if (client.getState() != 3 || client.getServiceVersion() <= 0) {
                client.pendingTasks.add(task);
                return;
            }
        }
        task.run();
    }

    /**
     * A null service clears the binding and still calls onConnectionChanged(null). When the service
     * has no binder for this module, it returns without onConnectionChanged and keeps the previous
     * binder. A RemoteException keeps the previous binder but still calls onConnectionChanged.
     */
    public final void setConnection(IValbeRenService service) {
        this.shell = service;
        if (service == null) {
            this.binder = null;
        } else {
            try {
                IBinder moduleBinder = service.getService(this.serviceName);
                if (moduleBinder == null) {
                    // no binder for this module: stay unconnected
                    return;
                }
                this.binder = createInterface(moduleBinder);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        onConnectionChanged(service);
    }
}
