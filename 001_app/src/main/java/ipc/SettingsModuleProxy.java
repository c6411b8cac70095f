package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import ashy.earl.valberen.module.util.Util;

/**
 * Client side of "ashy.earl.valberen.module.ISettingsModule". The codes must match the numbering
 * the module dispatches on.
 */
public final class SettingsModuleProxy implements SettingsModuleInterface {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.ISettingsModule";
    public IBinder remote;

    /**
     * type: 1 system, 2 secure, 3 global. Written for the calling user.
     */
    public final boolean setSetting(int type, String key, String value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(type);
            data.writeInt(Util.myUserId());
            data.writeString(key);
            data.writeString(value);
            remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Same wire form as 002's ipc.aidl.SettingsModule.getSetting.
     */
    public final String getSettingString(int type, String key) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(type);
            data.writeInt(Util.myUserId());
            data.writeString(key);
            remote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final boolean deleteSetting(String key) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(key);
            remote.transact(3, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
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
