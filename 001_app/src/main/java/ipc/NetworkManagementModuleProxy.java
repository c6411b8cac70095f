/*
 * Client side of a network management Binder service. Each method writes the interface token and
 * its arguments into a pooled Parcel, transacts under a fixed code and rethrows any exception the
 * service wrote into the reply. It then reads a nonzero reply int as true. Both parcels are
 * recycled in finally, so they are returned even when transact or readException throws.
 */
package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class NetworkManagementModuleProxy implements INetworkManagementModule {
    public IBinder remote;
    public final boolean registerListener(InterfaceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.INetworkManagementModule");
            // The callback travels as a binder reference so the service can call back into this
            // process; the int 2 after it is sent on every registration as a fixed argument.
            data.writeStrongInterface(callback);
            data.writeInt(2);
            remote.transact(2, data, reply, 0);
            reply.readException();
            boolean bool = reply.readInt() != 0;
            return bool;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    public final boolean setInterfaceOption(int flags, String option) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.INetworkManagementModule");
            // The wire order is option first, then flags, which is the reverse of the parameter
            // order.
            data.writeString(option);
            data.writeInt(flags);
            remote.transact(8, data, reply, 0);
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
