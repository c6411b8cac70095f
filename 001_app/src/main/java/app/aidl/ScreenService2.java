/*
 * Screen service contract: register a ScreenClient for callbacks and read screen information as a
 * string.
 */
package app.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface ScreenService2 extends IInterface {
    void registerClient(ScreenClient client) throws RemoteException;
    String getScreenInfo() throws RemoteException;
}
