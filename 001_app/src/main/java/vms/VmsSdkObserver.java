/*
 * Content observer that, on any change, passes its clientId to the static
 * IdentifierClient.handleChange when an IdentifierClient was supplied, and logs an error
 * otherwise.
 */
package vms;

import android.database.ContentObserver;
import android.util.Log;

public final class VmsSdkObserver extends ContentObserver {

    public static final String TAG = "VMS_SDK_Observer";
    public final IdentifierClient identifierClient;
    public final int clientId;

    public VmsSdkObserver(IdentifierClient identifierClient, int clientId) {
        // With a null Handler, onChange is called directly on whichever thread delivers the
        // notification.
        super(null);
        this.identifierClient = identifierClient;
        this.clientId = clientId;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (identifierClient != null) {
            IdentifierClient.handleChange(clientId);
        } else {
            Log.e(TAG, "mIdentifierIdClient is null");
        }
    }

}
