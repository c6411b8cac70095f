/*
 * Synchronous proxy for the screen service: registerClient passes a ScreenClient binder under code
 * 1 and getScreenInfo reads one string under code 9, each blocking for the reply, checking it with
 * readException and recycling both parcels in finally. Both methods declare RemoteException, so
 * transport failures reach the caller unchanged.
 */
package app.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ScreenServiceProxy implements ScreenService2 {

    public IBinder binder;

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void registerClient(ScreenClient client) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.server.aidl.IScreenService");
            // The service can call back into client through this binder.
            data.writeStrongInterface(client);
            binder.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public String getScreenInfo() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.server.aidl.IScreenService");
            binder.transact(9, data, reply, 0);
            reply.readException();
            String result = reply.readString();
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
