package app.util4;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * The app side of the open system API ("com.dorsazo.open_bridge.ISystemApi") in another process.
 * SystemApiClient writes some calls itself on remote; the rest are here. The codes are those of
 * SystemApiStub.
 */
public final class SystemApiProxy implements IInterface {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** enableAccessibility: the component travels flattened. */
    public boolean setEnabled(String component, boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SystemApiStub.DESCRIPTOR);
            data.writeString(component);
            data.writeInt(enable ? 1 : 0);
            remote.transact(SystemApiStub.TRANSACTION_enableAccessibility, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** enableSystemFunction. */
    public boolean setAllowed(String function, boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SystemApiStub.DESCRIPTOR);
            data.writeString(function);
            data.writeInt(enable ? 1 : 0);
            remote.transact(SystemApiStub.TRANSACTION_enableSystemFunction, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** getProp. */
    public String getProperty(String key, String def) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SystemApiStub.DESCRIPTOR);
            data.writeString(key);
            data.writeString(def);
            remote.transact(SystemApiStub.TRANSACTION_getProp, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** grantRuntimePermission. */
    public boolean checkPermission(String pkg, String permission) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SystemApiStub.DESCRIPTOR);
            data.writeString(pkg);
            data.writeString(permission);
            remote.transact(SystemApiStub.TRANSACTION_grantRuntimePermission, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** screenshot: the server writes the image through fd. */
    public boolean sendFileData(ParcelFileDescriptor fd, String name, int width, int height, long timeout) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SystemApiStub.DESCRIPTOR);
            if (fd != null) {
                data.writeInt(1);
                fd.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeString(name);
            data.writeInt(width);
            data.writeInt(height);
            data.writeLong(timeout);
            remote.transact(SystemApiStub.TRANSACTION_screenshot, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** setSystemControl. */
    public boolean setOption(String key, int value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SystemApiStub.DESCRIPTOR);
            data.writeString(key);
            data.writeInt(value);
            remote.transact(SystemApiStub.TRANSACTION_setSystemControl, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** installApp: the outcome comes later through callback (an AsyncResultStub). */
    public void installApp(ParcelFileDescriptor apk, int flags, IBinder callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SystemApiStub.DESCRIPTOR);
            if (apk != null) {
                data.writeInt(1);
                apk.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeInt(flags);
            data.writeStrongBinder(callback);
            remote.transact(SystemApiStub.TRANSACTION_installApp, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** uninstallApp: the outcome comes later through callback (an AsyncResultStub). */
    public void uninstallApp(String pkg, int flags, IBinder callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SystemApiStub.DESCRIPTOR);
            data.writeString(pkg);
            data.writeInt(flags);
            data.writeStrongBinder(callback);
            remote.transact(SystemApiStub.TRANSACTION_uninstallApp, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public String dumpMemInfo() throws RemoteException {
        return readStringCall(SystemApiStub.TRANSACTION_dumpMemInfo);
    }

    public String dumpCpuInfo() throws RemoteException {
        return readStringCall(SystemApiStub.TRANSACTION_dumpCpuInfo);
    }

    private String readStringCall(int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SystemApiStub.DESCRIPTOR);
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
