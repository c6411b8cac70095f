package dispatch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The HTTP client's call dispatcher: synchronous calls are only tracked, asynchronous ones wait in
 * readyAsyncCalls until fewer than maxRequests run, then run on the executor.
 */
public final class Dispatcher {
    public int maxRequests = 64;
    public final ArrayDeque<Runnable> readyAsyncCalls = new ArrayDeque<>();
    public final ArrayDeque<Runnable> runningAsyncCalls = new ArrayDeque<>();
    public final ArrayDeque<Object> runningSyncCalls = new ArrayDeque<>();
    private ExecutorService executorService;

    public synchronized ExecutorService executorService() {
        if (executorService == null) {
            executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                    new SynchronousQueue<>(), r -> {
                        Thread thread = new Thread(r, "OkHttp Dispatcher");
                        thread.setDaemon(false);
                        return thread;
                    });
        }
        return executorService;
    }

    public void enqueue(Runnable call) {
        synchronized (this) {
            readyAsyncCalls.add(call);
        }
        promoteAndExecute();
    }

    public synchronized void executed(Object call) {
        runningSyncCalls.add(call);
    }

    /** [call] finished; it must be in [calls]. Waiting async calls may start now. */
    public <T> void finished(Deque<T> calls, T call) {
        synchronized (this) {
            if (!calls.remove(call)) {
                throw new AssertionError("Call wasn't in-flight!");
            }
        }
        promoteAndExecute();
    }

    private void promoteAndExecute() {
        List<Runnable> executable = new ArrayList<>();
        synchronized (this) {
            Iterator<Runnable> i = readyAsyncCalls.iterator();
            while (i.hasNext() && runningAsyncCalls.size() < maxRequests) {
                Runnable call = i.next();
                i.remove();
                executable.add(call);
                runningAsyncCalls.add(call);
            }
        }
        for (Runnable call : executable) {
            executorService().execute(call);
        }
    }
}
