/*
 * Sends one path string to a remote Binder under transaction code 1 and turns the integer reply
 * into a boolean, recycling both pooled parcels in finally.
 */
package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class MonitorModuleProxy implements IMonitorModule {
    /**
     * Must be set to the remote service's binder before checkModule runs; asBinder hands back this
     * same reference.
     */
    public IBinder remote;
    public final boolean checkModule(String path) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.IMonitorModule");
            data.writeString(path);
            remote.transact(1, data, reply, 0);
            reply.readException();
            // Any nonzero reply int, such as 1 or -1, counts as true.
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
