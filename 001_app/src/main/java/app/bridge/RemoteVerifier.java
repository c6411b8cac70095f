package app.bridge;

import android.os.RemoteException;

public interface RemoteVerifier {
    /**
     * Asks the remote side whether pkg has the permission for reason.
     */
    boolean checkPermission(String pkg, String reason) throws RemoteException;

    /**
     * Ends the link to the remote side.
     */
    void teardown();
}
