package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of "ashy.earl.valberen.module.IFileModule". The codes must match the numbering the
 * module dispatches on.
 */
public final class FileModuleProxy implements IFileModule {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IFileModule";
    public IBinder remote;

    public final RemoteFileHandle openFile(String path) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(path);
            remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? RemoteFileHandle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final boolean fixPermission(String path) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(path);
            remote.transact(2, data, reply, 0);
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
