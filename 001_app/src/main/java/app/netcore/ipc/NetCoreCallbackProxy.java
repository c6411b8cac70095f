/*
 * Sends NetCoreCallback calls over the remote binder: each method writes the interface token and
 * its argument into a pooled Parcel, transacts one-way, and recycles the Parcel in finally.
 */
package app.netcore.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.data.FatalError;

/**
 * AIDL proxy for {@link NetCoreCallback}.
 */
public final class NetCoreCallbackProxy implements NetCoreCallback {
    public IBinder remote;

    @Override
    public void reportCode(int state) {
        try {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreCallback");
                data.writeInt(state);
                // Code 1 with flag 1, IBinder.FLAG_ONEWAY, and no reply Parcel, so the call
                // returns without waiting for the receiver.
                remote.transact(1, data, null, 1);
            } finally {
                data.recycle();
            }
        } catch (Throwable thrown) {
            // The method declares no checked exception; rethrow unchanged.
            throw rethrow(thrown);
        }
    }

    @Override
    public void reportState(FatalError error) throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreCallback");
            // A leading int marks presence: 1 followed by the error's own parcel data, or 0 alone
            // when error is null.
            if (error != null) {
                data.writeInt(1);
                error.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            remote.transact(2, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * The cast to T is erased and unchecked, so the original Throwable is thrown unwrapped even
     * when it is checked.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
