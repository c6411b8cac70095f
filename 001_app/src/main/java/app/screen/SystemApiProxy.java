/*
 * A binder proxy with a single call, notifyPath. It sends one string under transaction code 2 with
 * flag 0 and waits for the reply. Unlike the one-way callbacks, it reads the reply's exception
 * header, so a failure on the remote side is rethrown here.
 */
package app.screen;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class SystemApiProxy implements IInterface { // SystemApi

    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    public final void notifyPath(String str) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.screen.ISystemApi");
            data.writeString(str);
            binder.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            // The reply is recycled before the data, the same order ScreenModuleProxy uses.
            reply.recycle();
            data.recycle();
        }
    }
}
