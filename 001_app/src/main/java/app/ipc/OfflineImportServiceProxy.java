/*
 * Client proxy that sends a single call, transaction 1, carrying the boolean as an int (1 for
 * true, 0 for false) to the remote import service.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class OfflineImportServiceProxy implements IOfflineImportService {
    public IBinder binder;

    public final void setEnabled(boolean enabled) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.server.IOfflineImportService");
            data.writeInt(enabled ? 1 : 0);
            binder.transact(1, data, reply, 0);
            // Nothing is returned, but readException still turns a remote failure into a thrown
            // exception.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }
}
