/*
 * Client for the shell service's "control" module, built lazily as a singleton. It sends raw
 * command strings and keeps one remote listener registration in step with the local listener
 * field. Each call fills a Parcel with the module's interface token and arguments, transacts a
 * fixed code on the proxy's remote binder, reads the reply and recycles both parcels. syncListener
 * runs again on every connection change, so a listener set while there is no binder is registered
 * once a binder is available.
 */
package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.core.ModuleStub;

import ipc.ControlModuleProxy;
import ipc.IControlModule;

import valberen.ipc.IValbeRenService;

public final class ControlModule extends ServiceProxy {

    public ControlListener listener;
    /**
     * Records whether the remote side was last given listenerStub; syncListener compares it with
     * whether listener is set and only transacts when the two differ.
     */
    public boolean listening;
    /**
     * This stub is the binder that syncListener sends whenever a listener is set.
     */
    public final ModuleStub listenerStub = new ModuleStub(this);

    public ControlModule() {
        super("control", true);
    }

    public static volatile ControlModule instance;

    /**
     * Double-checked locking: the volatile read skips the lock once the instance exists, and the
     * second null check inside the lock keeps two racing threads from building two instances.
     */
    public static ControlModule getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ControlModule.class) {
            if (instance == null) {
                instance = new ControlModule();
            }
            return instance;
        }
    }

    @Override
    public IInterface createInterface(IBinder binder) {
        // A binder living in this process yields its local object, which is used directly; a
        // remote binder gives null here and is wrapped in a proxy instead.
        IInterface local = binder.queryLocalInterface("ashy.earl.valberen.module.IControlModule");
        if (local != null && local instanceof IControlModule) {
            return (IControlModule) local;
        }
        ControlModuleProxy proxy = new ControlModuleProxy();
        proxy.remote = binder;
        return proxy;
    }

    @Override
    public void onConnectionChanged(IValbeRenService service) {
        // A dropped connection clears listening so the next connection sends the registration
        // again; syncListener then returns false early while binder is null.
        if (service == null) {
            listening = false;
        }
        syncListener();
    }

    public String sendCommand(String command) {
        // Below service version 143 no transaction is made and null is returned.
        if (!isVersionAtLeast(143)) {
            return null;
        }
        IControlModule control = (IControlModule) binder;
        if (control == null) {
            return null;
        }
        try {
            ControlModuleProxy proxy = (ControlModuleProxy) control;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String result;
            try {
                data.writeInterfaceToken("ashy.earl.valberen.module.IControlModule");
                data.writeString(command);
                proxy.remote.transact(4, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            // A reply prefixed "ERROR: " becomes an IllegalAccessError carrying the text after the
            // 7-character prefix, e.g. "ERROR: denied" gives "denied".
            if (result.startsWith("ERROR: ")) {
                throw new IllegalAccessError(result.substring(7));
            }
            return result;
        } catch (RemoteException ignore) {
            return null;
        }
    }

    public boolean syncListener() {
        IControlModule control = (IControlModule) binder;
        if (control == null) {
            return false;
        }
        ControlListener current = listener;
        // Already in step (listening with a listener set, or not listening with none), so no call
        // is needed.
        if (listening == (current != null)) {
            return true;
        }
        try {
            // A null stub sent with code 1 clears the remote listener; listenerStub sets it.
            ModuleStub stub = (current == null) ? null : listenerStub;
            ControlModuleProxy proxy = (ControlModuleProxy) control;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("ashy.earl.valberen.module.IControlModule");
                data.writeStrongInterface(stub);
                data.writeInt(1);
                proxy.remote.transact(1, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
            // Updated only after the transaction succeeds, so a RemoteException leaves the flag
            // unchanged and the next sync tries again.
            listening = current != null;
            return true;
        } catch (RemoteException ignore) {
            return false;
        }
    }
}
