package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of "ashy.earl.valberen.module.ISystemPropertiesModule". The codes must match the
 * numbering the module dispatches on.
 */
public final class SystemPropertiesModuleProxy implements SystemPropertiesModuleInterface {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.ISystemPropertiesModule";
    public IBinder remote;

    /**
     * Same wire form as 002's ipc.aidl.SystemPropertiesModule.setSystemProperty.
     */
    public final boolean setProperty(String key, String value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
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
     * Version 152 and later: reads a property the caller may not read itself.
     */
    public final String getProperty(String key, String def) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(key);
            data.writeString(def);
            remote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readString();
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
