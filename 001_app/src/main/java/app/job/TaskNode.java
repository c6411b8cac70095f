/*
 * A queue node for MessageLoop, drawn from a shared pool that holds at most 50 free nodes. obtain
 * reuses a pooled node or allocates one, and recycle returns a node unless the pool is full.
 */
package app.job;

/**
 * 用于记录过程中的任务的数据结构
 */
public final class TaskNode {
    public TaskNode next;        // next pool item
    public TaskNode prev;        // previous linked list item
    public TaskNode queueNext;  // next linked queue item
    public long wakeTime;
    public CancellableTask task;
    public MessageLoop loop;

    public static final Object poolLock = new Object();
    public static TaskNode pool;
    public static int poolSize;

    public static TaskNode obtain() {
        TaskNode node;
        synchronized (poolLock) {
            node = pool;
            if (pool != null) {
                pool = pool.next;
                node.next = null;
                poolSize--;
            } else {
                node = new TaskNode();
            }
        }
        return node;
    }

    /**
     * recycle does not clear task or loop, so a pooled node keeps them until the caller of obtain
     * overwrites them.
     */
    public final void recycle() {
        synchronized (poolLock){
            if (poolSize < 50) {
                this.next = pool;
                pool = this;
                poolSize++;
            }
        }
    }

}
