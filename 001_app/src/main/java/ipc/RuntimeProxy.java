package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of "ashy.earl.valberen.module.IRuntimeModule". The codes must match the numbering the
 * module dispatches on.
 */
public final class RuntimeProxy implements RuntimeInterface {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IRuntimeModule";
    public IBinder remote;

    /**
     * Same wire form as 002's ipc.aidl.RuntimeModule.startProcess: callback, args, env, working
     * dir, flag.
     */
    public final ProcessInfo execute(IInterface callback, String[] args, String cwd, boolean redirect) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeStrongInterface(callback);
            data.writeStringArray(args);
            // no extra environment
            data.writeStringArray(null);
            data.writeString(cwd);
            data.writeInt(redirect ? 1 : 0);
            remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? ProcessInfo.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final void releaseProcess(int token) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(token);
            remote.transact(2, data, reply, 0);
            reply.readException();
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
