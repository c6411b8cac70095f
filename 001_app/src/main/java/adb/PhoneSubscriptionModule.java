/*
 * Client for the remote phone-subscription module. getInstance builds one shared instance,
 * createInterface turns the bound IBinder into a callable object, and getSubscriptions
 * hand-marshals a call that returns a SubscriptionInfo list.
 */
package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.SubscriptionInfo;

import ipc.BinderHolder2;
import ipc.RemoteBinder;

import java.util.ArrayList;

public final class PhoneSubscriptionModule extends ServiceProxy {
    public static volatile PhoneSubscriptionModule INST = null;

    public PhoneSubscriptionModule(String name, boolean autoBind) {
        super(name, autoBind);
    }

    public static PhoneSubscriptionModule getInstance() {
        // Double-checked locking: the volatile INST lets the fast path skip the lock once it is
        // set, and the second check inside the lock stops two racing threads from building two
        // instances.
        if (INST != null) {
            return INST;
        }

        synchronized (PhoneSubscriptionModule.class) {
            if (INST == null) {
                INST = new PhoneSubscriptionModule("phone-subscription", true);
            }
        }
        return INST;
    }

    @Override
    public final IInterface createInterface(IBinder obj) {
        // queryLocalInterface finds an object only when the binder lives in this process;
        // otherwise the raw binder is wrapped in a BinderHolder2.
        IInterface inst = obj.queryLocalInterface("ashy.earl.valberen.module.IPhoneSubscriptionModule");
        if (inst instanceof RemoteBinder) {
            return (RemoteBinder) inst;
        }
        BinderHolder2 proxy = new BinderHolder2();
        proxy.remote = obj;
        return proxy;
    }

    public final ArrayList<SubscriptionInfo> getSubscriptions() {
        // Returns null when the remote side is older than 138, when unbound, or on
        // RemoteException. An unchecked exception that readException rethrows, such as
        // SecurityException, reaches the caller.
        if (!ServiceProxy.isVersionAtLeast(138)) {
            return null;
        }

        RemoteBinder b = (RemoteBinder) binder;
        if (b != null) {
            try {
                BinderHolder2 proxy = (BinderHolder2) b;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ashy.earl.valberen.module.IPhoneSubscriptionModule");
                    // Transaction 2 carries only the interface token, and the finally block
                    // recycles both parcels even when transact throws.
                    proxy.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(SubscriptionInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException ignored) {
            }
        }
        return null;
    }
}
