/*
 * Receives tasks that the TaskExecutor's thread pool refuses and parks them in that executor's
 * shared taskQueue instead of throwing.
 */
package app.logging;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

// Keeps rejected tasks in a bounded backlog, dropping the oldest one when it is full.
public final class CappedQueueRejectionHandler implements RejectedExecutionHandler {
    public final TaskExecutor taskPool;

    public CappedQueueRejectionHandler(TaskExecutor adbTaskPool) {
        this.taskPool = adbTaskPool;
    }

    @Override
    public final void rejectedExecution(Runnable rejectedTask, ThreadPoolExecutor executor) {
        TaskExecutor taskpool = this.taskPool;
        // At 200 or more waiting, the oldest (head) entry is removed first; e.g. the 201st
        // rejection evicts the first task.
        if (taskpool.taskQueue.size() >= MAX_WAIT_TASK_NUM) {
            taskpool.taskQueue.poll();
        }
        taskpool.taskQueue.offer(rejectedTask);
    }

    static {
        MAX_WAIT_TASK_NUM = 200;
    }

    private static final int MAX_WAIT_TASK_NUM;
}
