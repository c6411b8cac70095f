/*
 * Keeps one process-wide receiver for package added, replaced, removed, fully removed, changed and
 * data-cleared broadcasts, registered only while listeners exist. getInstance lazily builds a
 * single monitor on the application context. updateReceiver turns the listener list into an action
 * mask and registers, re-registers or unregisters the receiver to match. The receiver it owns
 * reads the same listener list whenever a broadcast arrives.
 */
package ashy.earl.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class PackageMonitor {
    public static volatile PackageMonitor instance;

    public final Context context;
    public  boolean       registered = false;

    public        int                  actionMask;
    public final  ListenerList         listeners;
    public final  PackageChangeReceiver            receiver;

    /**
     * Double-checked locking: the volatile read skips the lock once the instance exists, and the
     * second null check inside the lock stops two racing threads from each building one. The
     * application context keeps the singleton from holding an Activity.
     */
    public static PackageMonitor getInstance(Context context) {
        PackageMonitor inst = instance;
        if (inst != null)
            return inst;
        synchronized (PackageMonitor.class) {
            if (instance == null)
                instance = new PackageMonitor(context.getApplicationContext());
        }
        return instance;
    }

    public PackageMonitor(Context context) {
        this.listeners = new ListenerList();
        this.receiver = new PackageChangeReceiver(this);
        this.context = context;
    }

    /**
     * Register or unregister receiver based on current registered listeners.
     */
    public final void updateReceiver() {
        // The mask stays 0 with no listeners and becomes 125 (bits 1, 4, 8, 16, 32 and 64) once
        // any listener exists.
        int size = 0;
        SnapshotIterator it = new SnapshotIterator(listeners);
        while (it.hasNext()) {
            it.next();
            // every listener subscribes to all supported events
            size = 125;
        }
        // Registration changes only when the mask changes, so repeated calls with the same
        // listener set do nothing.
        if(actionMask != size){
            actionMask = size;
            if (size != 0) {
                // A receiver that is already registered is removed first, so the new filter
                // replaces the old one.
                if (registered) {
                    context.unregisterReceiver(receiver);
                }
                registered = true;
                IntentFilter filter = new IntentFilter();
                if ((size & 1) != 0)
                    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                if ((size & 4) != 0)
                    filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                if ((size & 8) != 0)
                    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                if ((size & 0x10) != 0)
                    filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
                if ((size & 0x20) != 0)
                    filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                if ((size & 0x40) != 0)
                    filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
                // Package broadcasts carry a package: URI as their data, so without this scheme
                // the filter would match none of them.
                filter.addDataScheme("package");
                context.registerReceiver(receiver, filter);
            } else if (registered) {
                registered = false;
                context.unregisterReceiver(receiver);
            }
        }
    }
}
