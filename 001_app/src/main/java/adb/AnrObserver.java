/*
 * Fires the AnrCallback of a monitored process when an entry for it is created in /data/anr; the
 * mask 256 is FileObserver.CREATE.
 */
package adb;

import android.os.FileObserver;

import monitor.AnrCallback;

public final class AnrObserver extends FileObserver {
    public final MonitorManager owner;

    public AnrObserver(MonitorManager owner) {
        super("/data/anr", 256);
        this.owner = owner;
    }

    @Override
    public final void onEvent(int event, String path) {
        // Trace files are named "monitor_<process name>"
        if (path != null && path.startsWith("monitor_")) {
            synchronized (owner) {
                // The prefix is 8 characters long, so monitor_system_server yields system_server,
                // which is the map key.
                String processName = path.substring(8);
                AnrCallback callback = owner.monitoredProcesses.get(processName);
                if (callback != null) {
                    callback.onAnr();
                }
            }
        }
    }
}
