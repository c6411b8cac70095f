/*
 * Forwards ScreenClient callbacks to a remote binder as one-way transactions: each call does not
 * wait for the receiver, uses no reply parcel and gets nothing back. Every method writes the
 * interface token, then its argument, then sends a fixed code; the six Bundle callbacks share one
 * layout and differ only in that code, which is what the receiving binder dispatches on. Codes 1
 * to 7 and 9 are used, 8 is not. onCommand declares RemoteException and lets it through; the
 * others catch every Throwable and rethrow it unchecked.
 */
package app.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ScreenClientProxy implements ScreenClient {

    /**
     * Must be assigned before any call; a null value makes every method throw
     * NullPointerException.
     */
    public IBinder binder;

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void onCommand(String field0) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.server.aidl.IScreenClient");
            data.writeString(field0);
            // Code 9; the reply parcel is null because a one-way call gets no reply.
            binder.transact(9, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Recycled right after transact returns, which with FLAG_ONEWAY does not wait for the
            // receiver to run onCommand.
            data.recycle();
        }
    }

    @Override
    public void onEvent(String field0, String field1) {
        // No throws clause here, unlike onCommand, so every Throwable is caught below and rethrown
        // unchecked.
        try {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IScreenClient");
                data.writeString(field0);
                data.writeString(field1);
                // Code 1, two strings in argument order.
                binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void onRotationChanged(Bundle field0) {
        try {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IScreenClient");
                // The Bundle goes through Closer.writeTypedObject, unlike
                // DorsazoClientProxy.onConfigChanged, which writes the marker and contents
                // itself.
                Closer.writeTypedObject(data, field0);
                // Code 5.
                binder.transact(5, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void onVisibilityChanged(Bundle field0) {
        try {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IScreenClient");
                // Code 7; otherwise the same layout as onRotationChanged.
                Closer.writeTypedObject(data, field0);
                binder.transact(7, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void onFrameUpdated(Bundle field0) {
        try {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IScreenClient");
                // Code 6; otherwise the same layout as onRotationChanged.
                Closer.writeTypedObject(data, field0);
                binder.transact(6, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void onPowerChanged(Bundle field0) {
        try {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IScreenClient");
                // Code 4; otherwise the same layout as onRotationChanged.
                Closer.writeTypedObject(data, field0);
                binder.transact(4, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void onLayoutChanged(Bundle field0) {
        try {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IScreenClient");
                // Code 2; otherwise the same layout as onRotationChanged.
                Closer.writeTypedObject(data, field0);
                binder.transact(2, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void onTouchEvent(Bundle field0) {
        try {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IScreenClient");
                // Code 3; otherwise the same layout as onRotationChanged.
                Closer.writeTypedObject(data, field0);
                binder.transact(3, data, null, IBinder.FLAG_ONEWAY);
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
        // Never returns normally; callers write throw before it only to satisfy the compiler.
        throw (T) thrown;
    }
}
