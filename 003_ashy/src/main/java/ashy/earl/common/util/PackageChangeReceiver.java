package ashy.earl.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.parcel.ParcelUtils;

/**
 * Receives package broadcasts for one PackageMonitor, turns the action into an event bit and
 * notifies that monitor's listeners.
 */
public final class PackageChangeReceiver extends BroadcastReceiver {
    public final PackageMonitor monitor;

    public PackageChangeReceiver(PackageMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * A null or unknown action matches no branch, so flag stays 0 and no listener is called.
     */
    @Override public final void onReceive(Context context, Intent intent) {
        if (ParcelUtils.isLoggerSet()) ParcelUtils.logDebug("Package", "" + intent.getAction(), null);

        final String action = intent.getAction();
        String data = intent.getDataString();
        if (data != null && data.startsWith("package:"))
            data.substring("package:".length());

        intent.getIntExtra(Intent.EXTRA_UID, 0);
        // Event bits: 1 added, 4 replaced, 8 removed, 16 fully removed, 32 changed, 64 data cleared.
        int flag = 0;
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            flag |= 1;
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            flag |= 4;
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false);
            intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            flag |= 8;
        } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
            flag |= 16;
        } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
            intent.getBooleanExtra(Intent.EXTRA_DONT_KILL_APP, false);
            flag |= 32;
        } else {
            if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) flag |= 64;
        }

        // Listeners fire when flag shares a bit with 0x7d (1+4+8+16+32+64 = 125), the same mask
        // PackageMonitor registers. Each listener is cast to BrokerPackageListener, whose broker then reconnects if it needs to.
        SnapshotIterator it = new SnapshotIterator(monitor.listeners);
        while (it.hasNext()) {
            ChangeListener listener = (ChangeListener) it.next();
            // listeners subscribe to every event except bit 2
            if ((0x7d & flag) != 0) {
                ((BrokerPackageListener) listener).broker.reconnectIfNeeded();
            }
        }
    }
}
