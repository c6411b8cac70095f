/*
 * IM service contract: version query, client registration for callbacks, and a two-string message
 * send.
 */
package app.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface ImService2 extends IInterface {

    String getVersion();

    void registerClient(ImClient client) throws RemoteException;

    void sendMessage(String field0, String field1) throws RemoteException;

}
