/*
 * Callbacks a client receives from the IM service, each carrying two strings.
 */
package app.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface ImClient extends IInterface {
    void onStatusChanged(String field0, String field1) throws RemoteException;
    void onMessageReceived(String field0, String field1) throws RemoteException;
}
