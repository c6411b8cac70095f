/*
 * The calling side of ScreenCallback. Each method writes the interface token and its arguments,
 * then sends a one-way transaction with flag 1 and no reply parcel, so the caller never blocks and
 * receives no remote failures. The transaction codes are screen info 1, status 2, config 3, pair
 * 4, and screens 5. The receiver must use the same codes and the same field order.
 */
package app.screen;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.ScreenInfo;

import java.util.List;

import app.aidl.Closer;
import app.data.ScreenFetchState;

public final class ScreenCallbackProxy implements ScreenCallback {

    public IBinder binder;

    @Override
    public final void sendScreenInfo(ScreenInfo screenInfo, String str) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.screen.IScreenCallback");
            // The string goes before the screen info object, and the receiver has to read them in
            // that order.
            data.writeString(str);
            Closer.writeTypedParcelable(data, screenInfo);
            binder.transact(1, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    @Override
    public final void sendScreens(List list) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.screen.IScreenCallback");
            // A length of -1 marks a null list, which the receiver can tell apart from an empty
            // list (length 0).
            if (list == null) {
                data.writeInt(-1);
            } else {
                int size = list.size();
                // For example, a two-item list writes 2 and then two typed entries.
                data.writeInt(size);
                for (int i = 0; i < size; i++) {
                    // Each element must be Parcelable, or this cast throws ClassCastException.
                    Closer.writeTypedParcelable(data, (Parcelable) list.get(i));
                }
            }
            binder.transact(5, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    @Override
    public final void sendStatus(ScreenFetchState screenFetchState) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.screen.IScreenCallback");
            Closer.writeTypedParcelable(data, screenFetchState);
            binder.transact(2, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    @Override
    public final void sendConfig(ConfigInfo configInfo) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.screen.IScreenCallback");
            Closer.writeTypedParcelable(data, configInfo);
            binder.transact(3, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    @Override
    public final void sendPair(String str, String str2) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.screen.IScreenCallback");
            data.writeString(str);
            data.writeString(str2);
            binder.transact(4, data, null, 1);
        } finally {
            data.recycle();
        }
    }
}
