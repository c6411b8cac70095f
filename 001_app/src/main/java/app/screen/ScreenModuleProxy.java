/*
 * The calling side of ScreenModule. Every method follows the same steps: obtain data and reply
 * parcels, write the interface token and any arguments, transact with flag 0 so the call blocks
 * for a reply, rethrow any remote exception through readException, read the result, and recycle
 * both parcels in finally. The transaction codes are registerCallback 1, getScreenInfo 2, getName
 * 3, getStatusInfo 4, getConfigInfo 5, openFile 6, and getOnOffs 8. The outer catch passes every
 * Throwable to sneakyThrow, so RemoteException reaches callers unchanged even though the interface
 * methods do not declare it.
 */
package app.screen;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.OnOffs;
import com.dorsazo.data.ScreenInfo;

import java.util.List;

import app.aidl.Closer;
import app.data.ScreenFetchState;

public final class ScreenModuleProxy implements ScreenModule {

    public IBinder binder;

    @Override
    public final ScreenFetchState getStatusInfo() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            ScreenFetchState status;
            try {
                data.writeInterfaceToken("com.dorsazo.module.screen.IScreenModule");
                binder.transact(4, data, reply, 0);
                // The reply starts with an exception header. It has to be read before the result,
                // or the result read would start at the wrong position.
                reply.readException();
                status = (ScreenFetchState) Closer.readTypedObject(reply, ScreenFetchState.CREATOR);
            } finally {
                // Recycling happens whether transact or a read throws, so the pooled parcels are
                // always returned.
                reply.recycle();
                data.recycle();
            }
            return status;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final String getName() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String name;
            try {
                data.writeInterfaceToken("com.dorsazo.module.screen.IScreenModule");
                binder.transact(3, data, reply, 0);
                reply.readException();
                name = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return name;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    @Override
    public final List<OnOffs> getOnOffs() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            List<OnOffs> offs;
            try {
                data.writeInterfaceToken("com.dorsazo.module.screen.IScreenModule");
                binder.transact(8, data, reply, 0);
                reply.readException();
                // Reads a length followed by that many entries. A length of -1 produces null
                // instead of an empty list.
                offs = reply.createTypedArrayList(OnOffs.CREATOR);
            } finally {
                reply.recycle();
                data.recycle();
            }
            return offs;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void registerCallback(ScreenCallback callback, int i) {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.module.screen.IScreenModule");
                // Sends the callback's binder so the remote side can call it back later.
                data.writeStrongInterface(callback);
                data.writeInt(i);
                this.binder.transact(1, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final ScreenInfo getScreenInfo() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            ScreenInfo info;
            try {
                data.writeInterfaceToken("com.dorsazo.module.screen.IScreenModule");
                binder.transact(2, data, reply, 0);
                reply.readException();
                info = (ScreenInfo) Closer.readTypedObject(reply, ScreenInfo.CREATOR);
            } finally {
                reply.recycle();
                data.recycle();
            }
            return info;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final ParcelFileDescriptor openFile(String str) {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            ParcelFileDescriptor descriptor;
            try {
                data.writeInterfaceToken("com.dorsazo.module.screen.IScreenModule");
                data.writeString(str);
                binder.transact(6, data, reply, 0);
                reply.readException();
                // The caller receives the descriptor and is responsible for closing it.
                descriptor = (ParcelFileDescriptor) Closer.readTypedObject(reply, ParcelFileDescriptor.CREATOR);
            } finally {
                reply.recycle();
                data.recycle();
            }
            return descriptor;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final ConfigInfo getConfigInfo() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            ConfigInfo info;
            try {
                data.writeInterfaceToken("com.dorsazo.module.screen.IScreenModule");
                binder.transact(5, data, reply, 0);
                reply.readException();
                info = (ConfigInfo) Closer.readTypedObject(reply, ConfigInfo.CREATOR);
            } finally {
                reply.recycle();
                data.recycle();
            }
            return info;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as RemoteException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site. The generic cast is erased, so the
        // original Throwable is thrown without being wrapped. The declared return type only lets
        // callers write throw sneakyThrow(...) to satisfy the compiler.
        throw (T) thrown;
    }
}
