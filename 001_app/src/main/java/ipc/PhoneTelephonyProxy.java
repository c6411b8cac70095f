package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.SignalStrength;

/**
 * Client side of "ashy.earl.valberen.module.IPhoneTelephonyModule". Codes 1 (data enabled) and 4
 * (phone number) are sent by adb.PhoneTelephonyModule itself.
 */
public final class PhoneTelephonyProxy implements PhoneTelephonyInterface {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IPhoneTelephonyModule";
    public IBinder remote;

    public final SignalStrength getSignalStrength(int subId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(subId);
            remote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? SignalStrength.CREATOR.createFromParcel(reply) : null;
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
