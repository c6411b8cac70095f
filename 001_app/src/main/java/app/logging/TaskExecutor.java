/*
 * Runs tasks on a single worker thread with a 500-slot queue; overflow goes to
 * CappedQueueRejectionHandler, which parks it in taskQueue. A separate one-thread scheduler runs
 * an ActionRunnable holding this executor every 1000 ms, starting at once.
 */
package app.logging;

import app.util.NamedThreadFactory;
import app.util.ActionRunnable;

import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {
    public final ThreadPoolExecutor executor;
    public static TaskExecutor instance = new TaskExecutor();
    public final LinkedList taskQueue = new LinkedList();

    public TaskExecutor() {
        // The handler only stores this reference, so it can be created before executor is
        // assigned.
        CappedQueueRejectionHandler rejectionHandler = new CappedQueueRejectionHandler(this);
        ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);
        executor = new ThreadPoolExecutor(1, 1,
                5000L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue(500), new NamedThreadFactory(1), rejectionHandler);
        scheduledExecutor.scheduleAtFixedRate(new ActionRunnable(8, this), 0L, 1000L, TimeUnit.MILLISECONDS);
    }
}
