package openbridge.ipc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy of an app's result callback. reply sends the result once and drops a failure, since the app
 * may be gone.
 */
public final class ResultReceiver implements ResultStub {
    public IBinder remote;

    @Override
    public void onResult(Bundle result, String msg) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (result != null) {
                data.writeInt(1);
                result.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeString(msg);
            remote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public void reply(Bundle result, String msg) {
        try {
            onResult(result, msg);
        } catch (RemoteException ignored) {
        }
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
