/*
 * Client for a Wi-Fi Binder interface that returns platform types: scan results as a list and the
 * current WifiInfo. Rather than referencing CREATOR fields directly, it fetches each
 * Parcelable.Creator through a CreatorLookup held in WifiManagerModuleStub. It calls get(null) on
 * that lookup and casts the result. Both methods then rethrow any service exception and recycle
 * the parcels in finally.
 */
package ipc;

import android.net.wifi.WifiInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.ArrayList;

import util.CreatorLookup;

public final class WifiManagerModuleProxy implements IWifiManagerModule {
    public IBinder remote;
    public final ArrayList getScanResults() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.IWifiManagerModule");
            if (!remote.transact(2, data, reply, 0)) {
                // reads the stub's lookup; the value is unused
                CreatorLookup lookup = WifiManagerModuleStub.configurationCreator;
            }
            reply.readException();
            // Elements are built by the creator obtained from configurationCreator; the raw
            // ArrayList means callers must cast each element themselves.
            ArrayList result = reply.createTypedArrayList((Parcelable.Creator) WifiManagerModuleStub.configurationCreator.get(null));
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    public final WifiInfo getConnectionInfo() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.IWifiManagerModule");
            if (!remote.transact(5, data, reply, 0)) {
                // reads the stub's lookup; the value is unused
                CreatorLookup lookup = WifiManagerModuleStub.configurationCreator;
            }
            reply.readException();
            // A nonzero presence int makes the wifiInfoCreator's creator read a WifiInfo; 0
            // returns null.
            WifiInfo info = reply.readInt() != 0 ? (WifiInfo) ((Parcelable.Creator) WifiManagerModuleStub.wifiInfoCreator.get(null)).createFromParcel(reply) : null;
            return info;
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
