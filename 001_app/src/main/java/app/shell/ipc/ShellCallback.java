/*
 * Binder callback that takes a handler, a command and arguments and returns a string answer.
 */
package app.shell.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface ShellCallback extends IInterface
{
	String invokeCallback(String handler, String command, String[] args) throws RemoteException;
}
