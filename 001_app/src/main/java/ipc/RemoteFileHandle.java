package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import app.parcel.ParcelCreators;

import java.io.IOException;

/**
 * A file opened through the file module: its path and the binder ("ashy.earl.valberen.module.
 * IRemoteFile") through which the shell service acts on it with its own rights. Codes: 1 exists,
 * 2 create, 3 open for writing (truncating), 4 open for reading.
 */
public final class RemoteFileHandle implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<RemoteFileHandle> CREATOR = (Parcelable.Creator) new ParcelCreators(17);
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IRemoteFile";

    public final String path;
    public final IBinder remote;

    public RemoteFileHandle(String path, IBinder remote) {
        this.path = path;
        this.remote = remote;
    }

    public RemoteFileHandle(Parcel in) {
        path = in.readString();
        remote = in.readStrongBinder();
    }

    private Parcel call(int code) throws IOException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw new IOException("file module call " + code + " failed for " + path, e);
        } finally {
            data.recycle();
        }
    }

    private boolean callBoolean(int code) throws IOException {
        Parcel reply = call(code);
        try {
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
        }
    }

    private ParcelFileDescriptor callDescriptor(int code) throws IOException {
        Parcel reply = call(code);
        try {
            ParcelFileDescriptor fd = reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
            if (fd == null) {
                throw new IOException("can't open " + path);
            }
            return fd;
        } finally {
            reply.recycle();
        }
    }

    public boolean exists() throws IOException {
        return callBoolean(1);
    }

    public boolean create() throws IOException {
        return callBoolean(2);
    }

    public ParcelFileOutput openOutput() throws IOException {
        return new ParcelFileOutput(callDescriptor(3));
    }

    public ParcelFileOutput open() throws IOException {
        return openOutput();
    }

    public ParcelFileInput openInput() throws IOException {
        return new ParcelFileInput(callDescriptor(4));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeStrongBinder(remote);
    }

    @Override
    public String toString() {
        return "RemoteFile{" + path + '}';
    }
}
