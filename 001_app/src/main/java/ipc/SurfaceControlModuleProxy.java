package ipc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Client side of "ashy.earl.valberen.module.ISurfaceControlModule". Code 11 (display ids) is sent
 * by DisplayOrderCmd itself.
 */
public final class SurfaceControlModuleProxy implements SurfaceControlModuleInterface {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.ISurfaceControlModule";
    public IBinder mRemote;

    public final boolean resizeLayer(int width, int height) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(width);
            data.writeInt(height);
            mRemote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Shows the image as a system surface laid out by attributes (see WindowLayoutBuilder).
     */
    public final boolean attachSurface(ParcelFileDescriptor image, Bundle attributes) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (image != null) {
                data.writeInt(1);
                image.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeBundle(attributes);
            mRemote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return mRemote;
    }
}
