package ipc;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import ashy.earl.valberen.module.util.Util;

/**
 * Client side of "ashy.earl.valberen.module.IPackageManagerModule". Codes shared with 002's
 * ipc.aidl.PackageManagerModule keep its numbers (3 install, 4 delete, 5 clear data, 8 enable, 14
 * install from fd, 15 kill, 16 suspend, 18 callback).
 */
public final class PackageManagerProxy implements PackageManagerModule {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IPackageManagerModule";
    public IBinder remote;

    public final PackageInfo getPackageInfo(String packageName, long flags, int userId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(packageName);
            data.writeLong(flags);
            data.writeInt(userId);
            remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? PackageInfo.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Version 155 and later.
     */
    public final ApplicationInfo getApplicationInfo(String packageName) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(packageName);
            data.writeInt(Util.myUserId());
            remote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? ApplicationInfo.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Same wire form as 002's ipc.aidl.PackageManagerModule.deletePackage.
     */
    public final boolean deletePackage(String packageName, IInterface observer, int flags, int userId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(packageName);
            data.writeStrongInterface(observer);
            data.writeInt(flags);
            data.writeInt(userId);
            remote.transact(4, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Clears the data of packageName for userId; the result reaches observer (an
     * IPackageDataObserver binder). Same wire form as 002's
     * ipc.aidl.PackageManagerModule.clearPackageData.
     */
    public final boolean clearPackageData(String packageName, IInterface observer, int userId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(packageName);
            data.writeStrongInterface(observer);
            data.writeInt(userId);
            remote.transact(5, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Disables component for userId.
     */
    /**
     * Same wire form as 002's ipc.aidl.PackageManagerModule.installPackage; the package name is
     * read from the file.
     */
    public final boolean installPackage(String filePath, IInterface observer, int flags, String callingPackage, int userId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(filePath);
            data.writeStrongInterface(observer);
            data.writeInt(flags);
            data.writeString(callingPackage);
            data.writeString(null);
            data.writeInt(userId);
            remote.transact(3, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Same wire form as 002's ipc.aidl.PackageManagerModule.setPackageEnabled.
     */
    public final boolean setPackageEnabled(String packageName, boolean enabled, int userId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(packageName);
            data.writeInt(enabled ? 1 : 0);
            data.writeInt(userId);
            remote.transact(8, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final boolean setComponentState(ComponentName component, int userId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (component != null) {
                data.writeInt(1);
                component.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            // COMPONENT_ENABLED_STATE_DISABLED, no DONT_KILL_APP
            data.writeInt(2);
            data.writeInt(0);
            data.writeInt(userId);
            remote.transact(6, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Makes activity the preferred one among set for filter (the home choice).
     */
    public final boolean addPreferredActivity(IntentFilter filter, ComponentName[] set, ComponentName activity) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (filter != null) {
                data.writeInt(1);
                filter.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeTypedArray(set, 0);
            if (activity != null) {
                data.writeInt(1);
                activity.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeInt(Util.myUserId());
            remote.transact(7, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Version 57 and later: unhides the ATM package and grants what it needs for userId.
     */
    public final boolean grantAtmAccess(int userId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(userId);
            remote.transact(9, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Same wire form as 002's ipc.aidl.PackageManagerModule.installPackageFromFd; the result
     * reaches observer.
     */
    public final boolean installFromDescriptor(ParcelFileDescriptor apk, IInterface observer, int userId, String callingPackage) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (apk != null) {
                data.writeInt(1);
                apk.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeStrongInterface(observer);
            // install flags
            data.writeInt(0);
            data.writeString(callingPackage);
            // package name read from the apk
            data.writeString(null);
            data.writeInt(userId);
            remote.transact(14, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Version 114 and later. Same wire form as 002's
     * ipc.aidl.PackageManagerModule.registerCallback.
     */
    public final boolean registerCallback(IInterface callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeStrongInterface(callback);
            remote.transact(18, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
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
