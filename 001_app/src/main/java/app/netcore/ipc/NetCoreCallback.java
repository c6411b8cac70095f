/*
 * Binder callback interface, passed in through NetCoreModule.registerCallback, that receives an
 * integer code or a FatalError state.
 */
package app.netcore.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import app.data.FatalError;

public interface NetCoreCallback extends IInterface {
	public void reportCode(int str)  ;

	public void reportState(FatalError FatalError)  throws RemoteException;

}
