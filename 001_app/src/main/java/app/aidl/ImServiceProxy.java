/*
 * Synchronous proxy for the IM service, sending codes 1 to 3 over the binder field and blocking
 * for each reply. registerClient passes an ImClient binder for callbacks, sendMessage sends two
 * strings and reads no result, and getVersion reads one string. getVersion has no throws clause,
 * so it catches every Throwable and rethrows it unchecked; the other two let RemoteException
 * through.
 */
package app.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ImServiceProxy implements ImService2 {

    public IBinder binder;

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public String getVersion() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IImService");
                // Code 2; readException must run before readString because the reply starts with
                // the exception header.
                binder.transact(2, data, reply, 0);
                reply.readException();
                String result = reply.readString();
                return result;
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void registerClient(ImClient client) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.server.aidl.IImService");
            data.writeStrongInterface(client);
            binder.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void sendMessage(String field0, String field1) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.server.aidl.IImService");
            data.writeString(field0);
            data.writeString(field1);
            binder.transact(3, data, reply, 0);
            // No result to read; this only rethrows an exception the service reported.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
