/*
 * Binder interface for a remote module: start it with an id, type, detach flag, temp directory and
 * initial data, send it commands, and register named callbacks.
 */
package app.shell.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.module.shell.ShellData;

public interface ShellModule extends IInterface
{
    void startModule(String id, String type, boolean detached, String tmpdir, ShellData initialData) throws RemoteException;
    void sendCommand(String command, CmdInfo info);
    void registerCallback(String name, ShellCallback callback);
}
