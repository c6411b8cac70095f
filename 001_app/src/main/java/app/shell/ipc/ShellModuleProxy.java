/*
 * Client-side binder proxy for ShellModule. Each method writes the interface token and its
 * arguments into a request parcel in a fixed order, then calls transact with its own code: 1 for
 * registerCallback, 2 for sendCommand and 3 for startModule. readException then surfaces remote
 * errors. Parcels are recycled in finally blocks. sendCommand and registerCallback cannot declare
 * RemoteException through the interface, so they pass any Throwable on unchanged via sneakyThrow.
 */
package app.shell.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.module.shell.ShellData;

public final class ShellModuleProxy implements ShellModule
{
    public final IBinder asBinder()
    {
        return this.remote;
    }


    public final void startModule(String id, String handler, boolean detached, String tmpdir, ShellData data) throws RemoteException
    {
        Parcel request = Parcel.obtain();
        Parcel response = Parcel.obtain();
        try
        {
            request.writeInterfaceToken("com.dorsazo.module.shell.IShellModule");
            request.writeString(id);
            request.writeString(handler);
            // The boolean travels as int 1 or 0, so the receiving side must read an int in this
            // position.
            request.writeInt(detached ? 1 : 0);
            request.writeString(tmpdir);
            // A leading 1 or 0 marks whether a ShellData follows, so a null data goes over as a
            // bare 0 with nothing after it.
            if (data != null)
            {
                request.writeInt(1);
                data.writeToParcel(request, 0);
            }
            else
            {
                request.writeInt(0);
            }
            this.remote.transact(3, request, response, 0);
            response.readException();
        }
        finally
        {
            response.recycle();
            request.recycle();
        }
    }


    public final void registerCallback(String namespace, ShellCallback callback)
    {
        try
        {
            Parcel request = Parcel.obtain();
            Parcel response = Parcel.obtain();
            try
            {
                request.writeInterfaceToken("com.dorsazo.module.shell.IShellModule");
                request.writeString(namespace);
                // Writes the callback's binder so the remote side can call back into this process
                // through it.
                request.writeStrongInterface(callback);
                request.writeInt(1);
                this.remote.transact(1, request, response, 0);
                response.readException();
            }
            finally
            {
                response.recycle();
                request.recycle();
            }
        }
        catch (Throwable t)
        {
            // Any failure, including a RemoteException from transact, is rethrown as it is rather
            // than wrapped.
            throw sneakyThrow(t);
        }
    }


    public final void sendCommand(String group, CmdInfo command)
    {
        try
        {
            Parcel request = Parcel.obtain();
            Parcel response = Parcel.obtain();
            try
            {
                request.writeInterfaceToken("com.dorsazo.module.shell.IShellModule");
                request.writeString(group);
                if (command != null)
                {
                    request.writeInt(1);
                    // Same presence marker as in startModule: a 1 followed by the CmdInfo, or a
                    // lone 0 for null.
                    command.writeToParcel(request, 0);
                }
                else
                {
                    request.writeInt(0);
                }
                this.remote.transact(2, request, response, 0);
                response.readException();
            }
            finally
            {
                response.recycle();
                request.recycle();
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }


    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked, so at run time the original Throwable is thrown. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }


    /**
     * Binder of the remote module, which every method transacts on; it must be set before any
     * call.
     */
    public IBinder remote;
}
