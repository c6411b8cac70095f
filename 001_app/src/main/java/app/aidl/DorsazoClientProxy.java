/*
 * Forwards DorsazoClient callbacks to a remote binder as one-way transactions, so each call
 * returns without waiting for the receiver and no reply is read. Every method writes the interface
 * token, then its arguments in parameter order, then sends a fixed code: onEvent 1, onNotify 2,
 * onConfigChanged 3. None of these methods declares RemoteException, so each catches every
 * Throwable and rethrows it unchecked through sneakyThrow.
 */
package app.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

public final class DorsazoClientProxy implements DorsazoClient {

    /**
     * Must be assigned before any call; DorsazoServiceStub sets it right after constructing the
     * proxy.
     */
    public IBinder binder;

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void onEvent(String type, String event) {
        try {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoClient");
                data.writeString(type);
                data.writeString(event);
                binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                // Recycled in finally, so the parcel goes back to the pool even when transact
                // throws.
                data.recycle();
            }
        } catch (Throwable th) {
            // sneakyThrow never returns; the throw keyword only lets the compiler see the method
            // end here.
            throw sneakyThrow(th);
        }
    }

    @Override
    public void onConfigChanged(Bundle field0) {
        try {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoClient");
                // The 1 before the Bundle contents marks a present object; writeToParcel is called
                // on field0 directly, so field0 must not be null.
                data.writeInt(1);
                field0.writeToParcel(data, 0);
                binder.transact(3, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void onNotify(String type, String source, String message) {
        try {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoClient");
                data.writeString(type);
                data.writeString(source);
                data.writeString(message);
                binder.transact(2, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
