package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Client side of "ashy.earl.valberen.module.IServiceManagerModule". The codes must match the
 * numbering the module dispatches on.
 */
public final class ServiceManagerModuleProxy implements ServiceManagerModuleInterface {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IServiceManagerModule";
    public IBinder remote;

    /**
     * Dumps the system service name with args into out.
     */
    public final boolean execute(String name, String[] args, ParcelFileDescriptor out) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(name);
            data.writeStringArray(args);
            if (out != null) {
                data.writeInt(1);
                out.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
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
