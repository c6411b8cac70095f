/*
 * Binder that delivers the outcome of a package install to one PackageInstallObserver, in the same
 * way as the delete observer stub. Code 1 passes an optional Intent to the observer's
 * intentCallback binding. Code 2 reads the package name, return code, log and an optional Bundle,
 * then takes and clears the observer under the lock. It then posts installCallback on the
 * dispatcher, or calls onInstallResult directly. After one result the stub is empty, so further
 * results are dropped.
 */
package adb;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.binding.BundleBinding;
import app.binding.ValueBinding;
import app.job.MessageLoop;
import ipc.InstallObserver;

public final class PackageInstallObserverStub extends Binder implements InstallObserver {
    public static final int baseCode;
    public PackageInstallObserver observer;
    public final MessageLoop dispatcher;

    static {
        baseCode = 0;
    }

    public PackageInstallObserverStub(PackageInstallObserver observer, MessageLoop dispatcher) {
        attachInterface(this, "ashy.earl.valberen.module.IPackageInstallObserver");
        this.observer = observer;
        this.dispatcher = dispatcher;
    }

    public final synchronized void detach() {
        this.observer = null;
    }

    public final void dispatchInstalled(Intent intent) {
        PackageInstallObserver observer = null;
        synchronized (this) {
            PackageInstallObserver healthResult = this.observer;
            if (healthResult != null) {
                observer = healthResult;
            }
        }
        // Nothing is posted when the observer is detached or there is no dispatcher.
        if (observer != null && this.dispatcher != null) {
            this.dispatcher.post(new ValueBinding(PackageInstallObserver.intentCallback, observer, intent));
        }
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("ashy.earl.valberen.module.IPackageInstallObserver");
        }
        switch (code) {
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("ashy.earl.valberen.module.IPackageInstallObserver");
                return true;
            case 1:
                dispatchInstalled(data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null);
                return true;
            case 2:
                String packageName = data.readString();
                int returnCode = data.readInt();
                String log = data.readString();
                // The Bundle follows a presence int, and zero leaves extras null. The extras reach
                // only the posted binding, because the direct call has no parameter for them.
                Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                PackageInstallObserver observer = null;
                synchronized (this) {
                    PackageInstallObserver healthResult = this.observer;
                    if (healthResult != null) {
                        observer = healthResult;
                        // Clearing inside the lock keeps the result one-shot, even if two result
                        // transactions run at once on different binder threads.
                        this.observer = null;
                    }
                }
                if (observer == null) {
                    return true;
                }
                detach();
                if (this.dispatcher != null) {
                    this.dispatcher.post(new BundleBinding(PackageInstallObserver.installCallback, observer, packageName, Integer.valueOf(returnCode), log, extras));
                } else {
                    // This runs on the binder thread; the return code comes first here, whereas
                    // the binding gets the package name first.
                    observer.onInstallResult(returnCode, packageName, log);
                }
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
