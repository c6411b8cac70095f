package app.atm;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the YUM ATM app's service: code 1 registers this screen with the store, code 2
 * unregisters it; the outcome reaches callback.
 */
public final class AtmInterfaceProxy implements AtmInterface {
    public IBinder remote;

    public void stmRegister(String storeCode, String tagId, String screenId, String displayNum, IInterface callback)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(storeCode);
            data.writeString(tagId);
            data.writeString(screenId);
            data.writeString(displayNum);
            data.writeStrongInterface(callback);
            remote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public void stmUnRegister(IInterface callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeStrongInterface(callback);
            remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
