package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import net.ConnectionConfig;

/**
 * Client side of "ashy.earl.valberen.module.IEthernetManagerModule". Codes: 1 get config, 2 set
 * config, 4 add listener (before version 17), 5 remove listener, 6 set enabled, 9 add listener, 11
 * available, 12 get config of an interface, 14 save config, 15 enabled, 16 connected.
 */
public final class EthernetManagerModuleProxy implements EthernetManagerModule {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IEthernetManagerModule";
    public IBinder remote;

    public final ConnectionConfig getConfig() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? ConnectionConfig.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final void setConfig(ConnectionConfig config) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (config != null) {
                data.writeInt(1);
                config.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Code 5 removes what code 4 (the pre-17 add, sent by adb.EthernetModule) or code 9 added.
     */
    public final void removeCallback(IEthernetServiceListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeStrongInterface(listener);
            remote.transact(5, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Version 17 and later: the listener gets the per-interface codes 5 to 8.
     */
    public final void addCallback(IEthernetServiceListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeStrongInterface(listener);
            remote.transact(9, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Version 137 and later. Code 11 (available), 15 (enabled) and 16 (connected) take an interface
     * name too and are sent by EthConfigCmd.
     */
    public final ConnectionConfig getConfigFor(String iface) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(iface);
            remote.transact(12, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? ConnectionConfig.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Version 137 and later: stores config in the service's config file at path.
     */
    public final boolean saveConfig(String path, ConnectionConfig config) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(path);
            if (config != null) {
                data.writeInt(1);
                config.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            remote.transact(14, data, reply, 0);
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
