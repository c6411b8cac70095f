/*
 * Client-side binder proxy that writes invokeCallback's arguments into a parcel, sends it as
 * transaction 1 on the remote binder and reads back the string reply.
 */
package app.shell.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ShellCallbackProxy implements ShellCallback
{
    public final IBinder asBinder()
    {
        return this.remote;
    }


    public final String invokeCallback(String namespace, String name, String[] args) throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            data.writeInterfaceToken("com.dorsazo.module.shell.IShellCallback");
            data.writeString(namespace);
            data.writeString(name);
            data.writeStringArray(args);
            this.remote.transact(1, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply before the result is
            // read.
            reply.readException();
            return reply.readString();
        }
        finally
        {
            // Both parcels are recycled even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    public IBinder remote;
}
