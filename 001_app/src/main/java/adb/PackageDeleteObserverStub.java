/*
 * Binder that receives a package delete outcome for one PackageDeleteObserver. Code 1 carries an
 * optional Intent, which is posted to the onUserActionRequired binding while the observer is
 * attached. Code 2 carries the final result and is one-shot: the observer is taken and cleared
 * under the lock, so a repeated result finds nothing and is dropped. Results go through the
 * dispatcher loop when one exists, and otherwise straight to the observer on the binder thread.
 */
package adb;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.binding.QuadBinding;
import app.binding.ValueBinding;
import app.job.MessageLoop;
import ipc.SpareModule2;

public final class PackageDeleteObserverStub extends Binder implements SpareModule2 {
    public static final int baseCode;
    public PackageDeleteObserver observer;
    public final MessageLoop dispatcher;

    static {
        baseCode = 0;
    }

    public PackageDeleteObserverStub(PackageDeleteObserver observer, MessageLoop dispatcher) {
        attachInterface(this, "ashy.earl.valberen.module.IPackageDeleteObserver");
        this.observer = observer;
        this.dispatcher = dispatcher;
    }

    /**
     * Synchronized on this stub, the same lock that onTransact uses, so the cleared field is seen
     * by the next transaction.
     */
    public final synchronized void detach() {
        this.observer = null;
    }

    public final void dispatchDeleted(Intent intent) {
        PackageDeleteObserver observer = null;
        synchronized (this) {
            PackageDeleteObserver packageDeleteObserver = this.observer;
            if (packageDeleteObserver != null) {
                observer = packageDeleteObserver;
            }
        }
        // With no dispatcher the Intent is dropped, unlike the code 2 result, which falls back to
        // a direct call.
        if (observer != null && this.dispatcher != null) {
            this.dispatcher.post(new ValueBinding(PackageDeleteObserver.onUserActionRequiredMethod, observer, intent));
        }
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("ashy.earl.valberen.module.IPackageDeleteObserver");
        }
        switch (code) {
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("ashy.earl.valberen.module.IPackageDeleteObserver");
                return true;
            case 1:
                // A zero presence int means no Intent, and the observer still gets a null value.
                dispatchDeleted(data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null);
                return true;
            case 2:
                // The read order is package name, return code, reason; the binding keeps that
                // order, while the direct call puts the return code first.
                String packageName = data.readString();
                int returnCode = data.readInt();
                String reason = data.readString();
                PackageDeleteObserver observer = null;
                synchronized (this) {
                    PackageDeleteObserver packageDeleteObserver = this.observer;
                    if (packageDeleteObserver != null) {
                        observer = packageDeleteObserver;
                        this.observer = null;
                    }
                }
                if (observer == null) {
                    return true;
                }
                detach();
                if (this.dispatcher != null) {
                    this.dispatcher.post(new QuadBinding(PackageDeleteObserver.onPackageDeletedMethod, observer, packageName, Integer.valueOf(returnCode), reason));
                } else {
                    observer.onPackageDeleteResult(returnCode, packageName, reason);
                }
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
