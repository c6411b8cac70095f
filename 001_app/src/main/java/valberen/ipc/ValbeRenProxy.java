/*
 * Client-side Binder proxy for IValbeRenService. Each call writes the interface token and its
 * arguments into a pooled Parcel, transacts on the remote binder with a fixed code, and rethrows
 * any exception the service sent back through readException. It then reads the result. Both
 * parcels are recycled in finally, so they go back to the pool even when the transaction fails.
 */
package valberen.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ashy.earl.valberen.ModuleInfo;

public final class ValbeRenProxy implements IValbeRenService {
    public IBinder remote;

    public final IBinder getServiceBinder(String name) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.IValbeRenService");
            data.writeString(name);
            // Flags 0 make this a blocking two-way call, and transaction code 2 must match the
            // service's dispatch.
            remote.transact(2, data, reply, 0);
            // readException must come before reading the result, because any exception from the
            // service is written ahead of the reply data.
            reply.readException();
            return reply.readStrongBinder();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final int sendModuleInfo(ModuleInfo info) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.IValbeRenService");
            // A leading int of 1 or 0 tells the receiving side whether a ModuleInfo follows, so a
            // null argument is rebuilt as null.
            if (info != null) {
                data.writeInt(1);
                info.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            remote.transact(4, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder getService(String name) throws RemoteException {
        // Delegates to getServiceBinder, which performs transaction 2 and declares
        // RemoteException.
        return getServiceBinder(name);
    }

    /**
     * Code 1. The interface declares no RemoteException, so a failed call is rethrown unchecked.
     */
    @Override
    public final int getVersion() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.IValbeRenService");
            remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
