package adb;

import android.content.pm.PackageStats;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.job.MessageLoop;
import app.runtime.AppGlobals;

import monitor.CallbackDispatcher;

import sorting.ActionBuilder;

/**
 * Receives the size of a package ("android.content.pm.IPackageStatsObserver", code 1 with the
 * stats and whether they were read); handleStats then runs on the main scope (CallbackDispatcher
 * kind 13).
 */
public abstract class PackageSizeHandler extends Binder implements IInterface {
    public static final String DESCRIPTOR = "android.content.pm.IPackageStatsObserver";
    public static final CallbackDispatcher onGetStatsCompletedMethod =
            new CallbackDispatcher(PackageSizeHandler.class, "handleStats", 13);

    public final MessageLoop executor = AppGlobals.getMainScope();

    public PackageSizeHandler() {
        attachInterface(this, DESCRIPTOR);
    }

    public abstract void handleStats(PackageStats stats);

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
        }
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case 1: {
                PackageStats stats = data.readInt() != 0 ? PackageStats.CREATOR.createFromParcel(data) : null;
                boolean succeeded = data.readInt() != 0;
                executor.post(ActionBuilder.build(onGetStatsCompletedMethod, this, stats, succeeded));
                return true;
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
