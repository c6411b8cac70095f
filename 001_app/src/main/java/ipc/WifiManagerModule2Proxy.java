/*
 * Client for a second Wi-Fi management Binder interface. It lists saved networks, reads the
 * current connection status, and asks the service to remove, update or forget a network or to
 * register a scanner. The two query calls send only the interface token. The action calls also
 * pass an ActionCallback binder so the service can report back, and they return the nonzero-int
 * reply as a boolean. Every method recycles both parcels in finally, so neither a RemoteException
 * nor a rethrown service exception leaks them.
 */
package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

import adb.ActionCallback;
import wifi.CurrentWifiInfo;
import wifi.SavedWifiConfig;

public final class WifiManagerModule2Proxy implements IWifiManagerModule2 {
    /**
     * Must point at the remote service binder before any call; every method transacts on it
     * directly.
     */
    public IBinder remote;
    public final ArrayList<SavedWifiConfig> getSavedNetworks() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.IWifiManagerModule2");
            remote.transact(13, data, reply, 0);
            reply.readException();
            // createTypedArrayList reads a count and then that many elements; a count of -1 yields
            // null rather than an empty list, so callers must handle both.
            ArrayList<SavedWifiConfig> result = reply.createTypedArrayList(SavedWifiConfig.CREATOR);
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    public final CurrentWifiInfo getWifiStatus() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.IWifiManagerModule2");
            remote.transact(14, data, reply, 0);
            reply.readException();
            // The leading int marks presence; 0 returns null and anything else lets CREATOR read
            // the object.
            CurrentWifiInfo currentWifiInfo = reply.readInt() != 0 ? CurrentWifiInfo.CREATOR.createFromParcel(reply) : null;
            return currentWifiInfo;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    public final boolean removeNetwork(SavedWifiConfig config, ActionCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.IWifiManagerModule2");
            // A null config is sent as a single 0 marker instead of throwing; a non-null one is
            // prefixed with 1 and flattened with flags 0.
            if (config != null) {
                data.writeInt(1);
                config.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            // The callback follows the config; writeStrongInterface writes a null binder when
            // callback is null.
            data.writeStrongInterface(callback);
            remote.transact(7, data, reply, 0);
            reply.readException();
            boolean result = reply.readInt() != 0;
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    /**
     * Same wire layout as removeNetwork, differing only in transaction code 8, so swapping the two
     * methods' codes would turn an update into a removal.
     */
    public final boolean updateNetwork(SavedWifiConfig config, ActionCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.IWifiManagerModule2");
            if (config != null) {
                data.writeInt(1);
                config.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeStrongInterface(callback);
            remote.transact(8, data, reply, 0);
            reply.readException();
            boolean result = reply.readInt() != 0;
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    public final boolean registerScanner(int flags, ActionCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.IWifiManagerModule2");
            // Flags go before the callback binder; reversing them would misalign what the service
            // reads.
            data.writeInt(flags);
            data.writeStrongInterface(callback);
            remote.transact(10, data, reply, 0);
            reply.readException();
            boolean result = reply.readInt() != 0;
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    /**
     * Forgets the saved network with this id, under code 9; the outcome reaches callback.
     */
    public final boolean forgetNetwork(int networkId, ActionCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.IWifiManagerModule2");
            // The network is identified by its int id alone, unlike removeNetwork, which sends the
            // whole config.
            data.writeInt(networkId);
            data.writeStrongInterface(callback);
            remote.transact(9, data, reply, 0);
            reply.readException();
            boolean result = reply.readInt() != 0;
            return result;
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
