package app.bridge3;

import app.profile.install.WorkerThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsyncWaiterTask {
    public final Object lock = new Object();
    /**
     * At most four tasks run at once, and further submissions wait in the queue.
     */
    public final ExecutorService executorService = Executors.newFixedThreadPool(4, new WorkerThreadFactory());
}
