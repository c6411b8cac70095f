package openbridge.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy of the shell callback an app registers with the debug API
 * ("com.dorsazo.open_bridge.IShellCallback"): code 1 runs a command line in the app's shell domain
 * and returns its output, code 2 tells the app whether its domain is active.
 */
public final class ShellCallbackProxy implements IInterface {
    public static final String DESCRIPTOR = "com.dorsazo.open_bridge.IShellCallback";

    public IBinder remote;

    public String runShell(String consoleId, String cmd, String[] args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(consoleId);
            data.writeString(cmd);
            data.writeStringArray(args);
            remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public void setCallbackState(String domain, boolean enabled) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(domain);
            data.writeInt(enabled ? 1 : 0);
            remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
