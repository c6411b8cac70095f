package app.core;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

/**
 * Receives service-state changes and ignores them.
 */
public final class ServiceStateListener extends PhoneStateListener {
    @Override
    public void onServiceStateChanged(ServiceState state) {}
}
