package ipc;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of "ashy.earl.valberen.module.IActivityManagerModule". The codes must match the
 * numbering the module dispatches on.
 */
public final class ActivityManagerProxy implements ActivityManagerModule {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IActivityManagerModule";
    public IBinder remote;

    /**
     * Sends the broadcast with the shell's rights, for receivers the server may not reach itself.
     */
    public final boolean sendBroadcast(Intent intent) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (intent != null) {
                data.writeInt(1);
                intent.writeToParcel(data, 0);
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
