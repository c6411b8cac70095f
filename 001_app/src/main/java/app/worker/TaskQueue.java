package app.worker;

import java.util.ArrayDeque;

import app.dispatch.Dispatcher;
import app.util.DelayedTask;

/**
 * Runs tasks through a dispatcher with at most parallelism of them running at once. Each running
 * worker (DelayedTask kind 3) takes the next task from here when it finishes one, and gives the
 * thread back to the dispatcher now and then.
 */
public final class TaskQueue {
    public final Dispatcher dispatcher;
    public final int parallelism;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private int running;

    public TaskQueue(Dispatcher dispatcher, int parallelism) {
        this.dispatcher = dispatcher;
        this.parallelism = Math.max(1, parallelism);
    }

    /**
     * Queues the task; starts a new worker with it when fewer than parallelism are running.
     */
    public void dispatch(Runnable task) {
        synchronized (this) {
            if (running >= parallelism) {
                queue.addLast(task);
                return;
            }
            running++;
        }
        dispatcher.dispatch(this, new DelayedTask(3, task, this));
    }

    /**
     * The next queued task for a worker that finished one, or null, after which that worker
     * stops.
     */
    public Runnable nextTask() {
        synchronized (this) {
            Runnable next = queue.pollFirst();
            if (next == null) {
                running--;
            }
            return next;
        }
    }
}
