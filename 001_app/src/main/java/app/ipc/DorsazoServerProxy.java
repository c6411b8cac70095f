/*
 * Client-side binder proxy for the server interface. Each call writes the interface token, sends a
 * numbered transaction over the held binder and reads the reply: code 2 returns a version number,
 * and code 1 sends a name and returns a module binder.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class DorsazoServerProxy
implements IDorsazoServer {
    /**
     * Remote binder that every method transacts on directly, so it must be assigned before the
     * first call.
     */
    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    @Override
    public final int getVersion() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.IDorsazoServer");
                binder.transact(2, data, reply, 0);
                // readException rethrows any exception the remote side wrote into the reply,
                // before the int is read.
                reply.readException();
                return reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable throwable) {
            // Any failure, including a RemoteException from transact, escapes unchecked, so
            // getVersion needs no throws clause.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final IBinder getModule(String name) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.server.IDorsazoServer");
            data.writeString(name);
            binder.transact(1, data, reply, 0);
            reply.readException();
            // May be null if the remote side wrote a null binder for this name.
            return reply.readStrongBinder();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Rethrows checked exceptions (such as RemoteException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
