/*
 * Client for the remote update-engine module, registered with ValbeRenClient when its single
 * instance is built. stopAnyAction and resumeAnyAction each send one transaction with no
 * arguments, 7 and 8, and need the remote side at version 91 or later. When unbound, too old, or
 * on RemoteException, they do nothing.
 */
package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.IUpdateEngineModule;
import ipc.UpdateEngineModuleProxy;

public final class UpdateEngineModule extends ServiceProxy {
    public static volatile UpdateEngineModule INST = null;
    public ActionCallback actionCallback;
    public final Object lock;

    public UpdateEngineModule() {
        // The second ServiceProxy argument is false here, unlike the singletons that pass true,
        // and the constructor registers itself with ValbeRenClient.
        super("update-engine", false);
        lock = new Object();
        actionCallback = null;
        ValbeRenClient.getInstance().registerModule(this);
    }

    public static UpdateEngineModule getInstance() {
        // Double-checked locking on the volatile INST, so the constructor and its registration run
        // once.
        if (INST != null) {
            return INST;
        }

        synchronized (UpdateEngineModule.class) {
            if (INST == null) {
                INST = new UpdateEngineModule();
            }
        }
        return INST;
    }

    @Override
    public final IInterface createInterface(IBinder obj) {
        IInterface i = obj.queryLocalInterface("ashy.earl.valberen.module.IUpdateEngineModule");
        if (i instanceof IUpdateEngineModule) {
            return (IUpdateEngineModule) i;
        }
        UpdateEngineModuleProxy proxy = new UpdateEngineModuleProxy();
        proxy.remote = obj;
        return proxy;
    }

    public final void stopAnyAction() {
        IUpdateEngineModule b = (IUpdateEngineModule) binder;
        if (b != null && ServiceProxy.isVersionAtLeast(91)) {
            try {
                UpdateEngineModuleProxy proxy = (UpdateEngineModuleProxy) b;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ashy.earl.valberen.module.IUpdateEngineModule");
                    // Only the interface token is sent. The reply int is read and dropped, so the
                    // caller learns nothing about the outcome.
                    proxy.remote.transact(7, data, reply, 0);
                    reply.readException();
                    reply.readInt();
                } finally {
                    // Both parcels are recycled even when transact throws. An unchecked exception
                    // rethrown by readException is not caught and reaches the caller.
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Identical to stopAnyAction except that it sends transaction 8.
     */
    public final void resumeAnyAction() {
        IUpdateEngineModule b = (IUpdateEngineModule) binder;
        if (b != null && ServiceProxy.isVersionAtLeast(91)) {
            try {
                UpdateEngineModuleProxy proxy = (UpdateEngineModuleProxy) b;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ashy.earl.valberen.module.IUpdateEngineModule");
                    proxy.remote.transact(8, data, reply, 0);
                    reply.readException();
                    // As in stopAnyAction, the int in the reply is read and dropped.
                    reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException ignored) {
            }
        }
    }
}
