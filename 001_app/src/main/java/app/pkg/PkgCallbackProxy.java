/*
 * A client-side binder proxy that sends two package reports to a remote callback. Each call writes
 * the interface token, the which index, one typed object and a typed list, in that order, and the
 * receiver must read them in the same order. It then transacts with flag 1 (FLAG_ONEWAY) and no
 * reply parcel, so the call does not wait and failures on the remote side are not returned.
 */
package app.pkg;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import app.aidl.Closer;
import app.data.ApkInfo;
import app.data.AppInfo;

public final class PkgCallbackProxy implements IInterface { // PkgCallback

    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    public final void sendPackagesConfig(int which, AppInfo appInfo, List list) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.pkg.IPkgCallback");
            data.writeInt(which);
            Closer.writeTypedObject(data, appInfo);
            Closer.writeTypedList(data, list);
            // Transaction code 1 marks a config report, and code 2 below marks a status report.
            remote.transact(1, data, null, 1);
        } finally {
            // Recycling in finally returns the parcel to the pool even when transact throws.
            data.recycle();
        }
    }

    public final void sendPackagesStatus(int which, ApkInfo appStatus, List list) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.pkg.IPkgCallback");
            data.writeInt(which);
            Closer.writeTypedObject(data, appStatus);
            Closer.writeTypedList(data, list);
            remote.transact(2, data, null, 1);
        } finally {
            data.recycle();
        }
    }
}
