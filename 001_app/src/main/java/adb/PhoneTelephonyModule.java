/*
 * Client for the remote phone-telephony module, built like the other modules: a lazily created
 * shared instance, a createInterface that picks a local interface or a PhoneTelephonyProxy, and
 * two hand-marshalled calls. setDataEnabled sends transaction 1 and getPhoneNumber sends
 * transaction 4. Both need the remote side at version 138 or later. When it is older, when
 * unbound, or on RemoteException, setDataEnabled does nothing and getPhoneNumber returns null.
 */
package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.PhoneTelephonyInterface;
import ipc.PhoneTelephonyProxy;

public final class PhoneTelephonyModule extends ServiceProxy {
    public static volatile PhoneTelephonyModule INST = null;

    public PhoneTelephonyModule(String name, boolean autoBind) {
        super(name, autoBind);
    }

    public static PhoneTelephonyModule getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to the
        // unlocked read.
        if (INST != null) {
            return INST;
        }

        synchronized (PhoneTelephonyModule.class) {
            if (INST == null) {
                INST = new PhoneTelephonyModule("phone-telephony", true);
            }
        }
        return INST;
    }

    @Override
    public final IInterface createInterface(IBinder obj) {
        IInterface i = obj.queryLocalInterface("ashy.earl.valberen.module.IPhoneTelephonyModule");
        // A local object is returned directly, and a remote binder is wrapped so that calls can be
        // written to it as raw transactions.
        if (i instanceof PhoneTelephonyInterface) {
            return (PhoneTelephonyInterface) i;
        }
        PhoneTelephonyProxy proxy = new PhoneTelephonyProxy();
        proxy.remote = obj;
        return proxy;
    }

    public final void setDataEnabled(boolean enabled) {
        if (!ServiceProxy.isVersionAtLeast(138)) {
            return;
        }

        PhoneTelephonyInterface b = (PhoneTelephonyInterface) binder;
        if (b != null) {
            try {
                PhoneTelephonyProxy proxy = (PhoneTelephonyProxy) b;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ashy.earl.valberen.module.IPhoneTelephonyModule");
                    // The boolean travels as an int: 1 for true and 0 for false.
                    data.writeInt(enabled ? 1 : 0);
                    proxy.remote.transact(1, data, reply, 0);
                    reply.readException();
                    // The int in the reply is read and dropped, so the caller gets no result and
                    // cannot tell success from a skipped call.
                    reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException ignored) {
            }
        }
    }

    public final String getPhoneNumber() {
        if (!ServiceProxy.isVersionAtLeast(138)) {
            return null;
        }

        PhoneTelephonyInterface b = (PhoneTelephonyInterface) binder;
        if (b != null) {
            try {
                PhoneTelephonyProxy proxy = (PhoneTelephonyProxy) b;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ashy.earl.valberen.module.IPhoneTelephonyModule");
                    proxy.remote.transact(4, data, reply, 0);
                    reply.readException();
                    // The string is returned as read, so it is null if the remote side wrote null.
                    return reply.readString();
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
