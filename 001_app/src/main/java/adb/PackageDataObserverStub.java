/*
 * Binder that receives the removal result for one PackageDataObserver. It hands the result over on
 * the observer's MessageLoop, or calls the observer directly when that loop is null. The observer
 * field is read and cleared under this object's lock, so detachObserver on another thread takes
 * effect for any transaction that starts afterwards.
 */
package adb;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.job.MessageLoop;
import ipc.SpareModule;
import sorting.ActionBuilder;

public final class PackageDataObserverStub extends Binder implements SpareModule {
    public static final int baseCode;
    public PackageDataObserver observer;
    public final MessageLoop handler;

    static {
        baseCode = 0;
    }

    public PackageDataObserverStub(PackageDataObserver observer, MessageLoop handler) {
        attachInterface(this, "ashy.earl.valberen.module.IPackageDataObserver");
        this.observer = observer;
        this.handler = handler;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // The interface token is enforced only for user transaction codes, so the
        // INTERFACE_TRANSACTION query works without it.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("ashy.earl.valberen.module.IPackageDataObserver");
        }
        switch (code) {
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("ashy.earl.valberen.module.IPackageDataObserver");
                return true;
            case 1:
                // Arguments are read in the sender's order: the package name, then an int where
                // nonzero means success.
                String packageName = data.readString();
                boolean succeeded = data.readInt() != 0;
                PackageDataObserver observer = null;
                synchronized (this) {
                    PackageDataObserver packageDataObserver = this.observer;
                    if (packageDataObserver != null) {
                        observer = packageDataObserver;
                    }
                }
                if (observer == null) {
                    return true;
                }
                if (this.handler != null) {
                    this.handler.post(ActionBuilder.build(PackageDataObserver.onRemoveCompletedMethod, observer, packageName, Boolean.valueOf(succeeded)));
                } else {
                    // Without a loop, the observer is called on the binder thread, and the package
                    // name and flag are not passed.
                    observer.onRemoveCompleted();
                }
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
