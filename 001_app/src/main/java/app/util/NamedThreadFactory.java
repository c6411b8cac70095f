package app.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the pool threads after their pool, picked by kind: 1 "log-N" (the log task executor),
 * 2 "network-N", 3 "client-N"; any other kind "pool-N". The threads are daemons.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable r) {
        String prefix;
        switch (kind) {
            case 1:
                prefix = "log-";
                break;
            case 2:
                prefix = "network-";
                break;
            case 3:
                prefix = "client-";
                break;
            default:
                prefix = "pool-";
                break;
        }
        Thread thread = new Thread(r, prefix + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
