package app.util;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SNIHostName;

/**
 * Static helpers for networking and shutting down executors.
 */
public abstract class NetworkUtils {

    public static void doNothing() {}

    /**
     * SNIHostName rejects a host name that is not a valid DNS name.
     */
    public static SNIHostName createSniHostName(String host) {
        return new SNIHostName(host);
    }

    public static void shutdownAndAwait(ExecutorService pool) {
        // commonPool() exists from API 24. The common pool ignores shutdown and never terminates,
        // so waiting on it would never end.
        if (Build.VERSION.SDK_INT > 23 && pool == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = pool.isTerminated();
        if (terminated) {
            return;
        }
        pool.shutdown();
        boolean interrupted = false;
        // Waits until the pool ends. The first interrupt forces shutdownNow but waiting continues,
        // and the interrupt flag is set again at the end.
        while (!terminated) {
            try {
                terminated = pool.awaitTermination(1, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                if (!interrupted) {
                    pool.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

}
