package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy of the phone-subscription module; adb.PhoneSubscriptionModule builds its calls on remote (2
 * list).
 */
public final class BinderHolder2 implements RemoteBinder {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IPhoneSubscriptionModule";
    public IBinder remote;


    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
