/*
 * Gives every NamedLock built with the same name the same ReentrantLock by looking the name up in
 * a static registry and adding a new lock on first use. A MarkTracker for the name is made only
 * when tracking is requested.
 */
package app.gate;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

import app.net2.NetDeviceHelper;

public final class NamedLock
{
    public final ReentrantLock lock;
    public final app.job.MarkTracker logger;
    public final static NetDeviceHelper monitor = new NetDeviceHelper(11);
    public final static LinkedHashMap lockRegistry = new LinkedHashMap();

    public NamedLock(String name, boolean enableTracking)
    {
        ReentrantLock lock;
        // Lookup and insert share the static monitor, so two threads cannot each miss the name and
        // register different locks for it.
        synchronized(monitor)
        {
            LinkedHashMap registry = lockRegistry;
            lock = (ReentrantLock) registry.get(name);
            if (lock == null)
            {
                lock = new ReentrantLock();
                registry.put(name, lock);
            }
        }
        this.lock = lock;
        this.logger = enableTracking ? new app.job.MarkTracker(name) : null;

    }

}
