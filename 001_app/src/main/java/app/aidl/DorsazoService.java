/*
 * Contract of the main service: client registration, state and status strings, a config query by
 * name, identity and version strings, and a reboot request. Only four methods declare
 * RemoteException.
 */
package app.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface DorsazoService extends IInterface {
    void registerClient(DorsazoClient client) throws RemoteException;

    String getState() throws RemoteException;

    String getStatus() throws RemoteException;

    String queryConfig(String name);

    String getDeviceId();

    String getUuid();

    String getSystemInfo();

    String getAppVersion();

    String getFirmwareVersion();

    void reboot() throws RemoteException;
}
