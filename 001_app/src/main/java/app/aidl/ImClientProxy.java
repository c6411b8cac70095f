/*
 * Sends ImClient callbacks to a remote binder as one-way transactions: onMessageReceived uses code
 * 1 and onStatusChanged code 2, each writing the interface token then both strings in argument
 * order. Neither call waits for the receiver, and RemoteException from transact reaches the
 * caller.
 */
package app.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ImClientProxy implements ImClient {

    public IBinder binder;

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void onStatusChanged(String field0, String field1) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.server.aidl.IImClient");
            data.writeString(field0);
            data.writeString(field1);
            // Null reply parcel, since a one-way call returns nothing.
            binder.transact(2, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public void onMessageReceived(String field0, String field1) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.server.aidl.IImClient");
            data.writeString(field0);
            data.writeString(field1);
            binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
