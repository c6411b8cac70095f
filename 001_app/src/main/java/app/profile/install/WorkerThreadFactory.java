package app.profile.install;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the worker threads "worker-N" and makes them daemons, so they never keep the process up.
 */
public final class WorkerThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "worker-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
