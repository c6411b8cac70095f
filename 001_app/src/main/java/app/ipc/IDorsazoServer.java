/*
 * Binder interface with two calls: the server's version number and a module binder fetched by
 * name.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDorsazoServer
extends IInterface {
    public int getVersion();

    public IBinder getModule(String name) throws RemoteException;
}
