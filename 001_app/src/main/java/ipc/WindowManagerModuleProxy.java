/*
 * Sends a width and then a height to a remote window management Binder under code 4, and reports
 * whether the service answered with a nonzero int. Both pooled parcels are recycled in finally.
 */
package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class WindowManagerModuleProxy implements InstallCallback {
    public IBinder remote;
    public final boolean setDisplayParams(int width, int height) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The result starts false and becomes true only on a nonzero reply; an exception skips the
        // return and propagates after the parcels are recycled.
        boolean result = false;
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.IWindowManagerModule");
            data.writeInt(width);
            data.writeInt(height);
            remote.transact(4, data, reply, 0);
            reply.readException();
            if (reply.readInt() != 0) {
                result = true;
            }
            return result;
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
