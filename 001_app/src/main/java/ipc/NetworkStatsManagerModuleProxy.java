/*
 * Queries a remote network statistics service over a time range described by a NetworkTemplate.
 * Every call writes the interface token, a presence marker of 1 and the flattened template, then
 * any call-specific ints, and finally the start and end times as longs. It transacts under its own
 * code and decodes an optional parcelable reply. A leading nonzero int means an object follows;
 * zero yields null. Two calls return NetworkStatsHistory and two return NetworkFlags.
 */
package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import net.NetworkFlags;
import net.NetworkStatsHistory;
import net.NetworkTemplate;

public final class NetworkStatsManagerModuleProxy implements BinderHolder {
    public IBinder remote;
    public final NetworkStatsHistory queryDeviceSummary(NetworkTemplate template, long startTime, long endTime) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.INetworkStatsManagerModule");
            // The marker is 1 unconditionally and the template is written right after it, so a
            // null template throws NullPointerException here instead of being sent as absent.
            data.writeInt(1);
            template.writeToParcel(data, 0);
            data.writeLong(startTime);
            data.writeLong(endTime);
            remote.transact(1, data, reply, 0);
            reply.readException();
            // The presence int is read first, and CREATOR consumes the object only when that int
            // is nonzero; a reply of 0 returns null to the caller.
            NetworkStatsHistory history = reply.readInt() != 0 ? NetworkStatsHistory.CREATOR.createFromParcel(reply) : null;
            return history;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    public final NetworkStatsHistory queryDeviceHistory(NetworkTemplate template, long startTime, long endTime) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.INetworkStatsManagerModule");
            data.writeInt(1);
            template.writeToParcel(data, 0);
            data.writeLong(startTime);
            data.writeLong(endTime);
            // Unlike queryDeviceSummary, which otherwise sends the same fields, this request ends
            // with an extra int 0 after the times and uses code 2.
            data.writeInt(0);
            remote.transact(2, data, reply, 0);
            reply.readException();
            NetworkStatsHistory history = reply.readInt() != 0 ? NetworkStatsHistory.CREATOR.createFromParcel(reply) : null;
            return history;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    public final NetworkFlags queryHistoryByUid(NetworkTemplate template, int i, int set, int tag, long startTime, long endTime) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.INetworkStatsManagerModule");
            data.writeInt(1);
            template.writeToParcel(data, 0);
            // After the template the wire order is i, set, tag, a fixed -1, then the start and end
            // times; queryHistory sends only the -1 before the times.
            data.writeInt(i);
            data.writeInt(set);
            data.writeInt(tag);
            data.writeInt(-1);
            data.writeLong(startTime);
            data.writeLong(endTime);
            remote.transact(4, data, reply, 0);
            reply.readException();
            NetworkFlags flags = reply.readInt() != 0 ? NetworkFlags.CREATOR.createFromParcel(reply) : null;
            return flags;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    public final NetworkFlags queryHistory(NetworkTemplate template, long startTime, long endTime) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.INetworkStatsManagerModule");
            data.writeInt(1);
            template.writeToParcel(data, 0);
            // The fixed -1 goes between the template and the times, matching the slot
            // queryHistoryByUid uses after its three ints.
            data.writeInt(-1);
            data.writeLong(startTime);
            data.writeLong(endTime);
            remote.transact(3, data, reply, 0);
            reply.readException();
            NetworkFlags flags = reply.readInt() != 0 ? NetworkFlags.CREATOR.createFromParcel(reply) : null;
            return flags;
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
