/*
 * Client for a remote update service. It registers and unregisters an ActionCallback binder and
 * submits a payload to apply. Each call writes the interface token and its arguments, transacts
 * under code 1, 2 or 3, rethrows any exception the service reports, and maps a nonzero reply int
 * to true. The pooled parcels are recycled in finally on success and failure alike.
 */
package ipc;

import adb.ActionCallback;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class UpdateEngineModuleProxy implements IUpdateEngineModule {
    public IBinder remote;
    public final boolean registerCallback(ActionCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.IUpdateEngineModule");
            // The callback is sent as a strong binder reference; unregisterCallback sends the same
            // kind of reference under code 2.
            data.writeStrongInterface(callback);
            remote.transact(1, data, reply, 0);
            reply.readException();
            boolean bool = reply.readInt() != 0;
            return bool;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    public final boolean unregisterCallback(ActionCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.IUpdateEngineModule");
            data.writeStrongInterface(callback);
            remote.transact(2, data, reply, 0);
            reply.readException();
            boolean bool = reply.readInt() != 0;
            return bool;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    /**
     * update_engine's applyPayload: the wire order is url, the payload offset (always 0L), the
     * payload size, then the header key=value pairs. The receiver reads in that order.
     */
    public final boolean applyPayload(String url, long payloadSize, String[] headerKvs) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.IUpdateEngineModule");
            data.writeString(url);
            // Offset 0, written before the size; removing it shifts every later field.
            data.writeLong(0L);
            data.writeLong(payloadSize);
            // writeStringArray writes a length before the entries, so a null array goes out as
            // length -1 rather than failing.
            data.writeStringArray(headerKvs);
            remote.transact(3, data, reply, 0);
            reply.readException();
            boolean bool = reply.readInt() != 0;
            return bool;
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
