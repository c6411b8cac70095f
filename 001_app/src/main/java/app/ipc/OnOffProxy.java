/*
 * Client proxy for the on/off interface. Each method writes the interface token, sends a fixed
 * transaction code (1 query, 2 off, 3 on, 4 toggle) over the held binder, then checks the reply
 * for a remote exception. Parcels are obtained per call and recycled in finally, so they go back
 * to the pool even when transact or readException throws. Any throwable is rethrown unchecked
 * through sneakyThrow, which lets the interface methods omit throws clauses.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Parcel;

public final class OnOffProxy
implements IOnOff {
    /**
     * Must be assigned before first use; a null binder fails on the first transact.
     */
    public IBinder binder;

    @Override
    public final boolean isEnabled() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.IOnOff");
                binder.transact(1, data, reply, 0);
                reply.readException();
                // The remote side encodes the flag as an int; any non-zero value means enabled.
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final void turnOn() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.IOnOff");
                binder.transact(3, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final void turnOff() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.IOnOff");
                binder.transact(2, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    @Override
    public final void toggle() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.IOnOff");
                binder.transact(4, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions (such as RemoteException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so the original throwable, checked or not, is
        // thrown as is. The declared RuntimeException return never happens and only lets callers
        // write throw.
        throw (T) thrown;
    }
}
