/*
 * A task queue built from two linked lists that end at a shared sentinel node instead of null: an
 * immediate FIFO from head to tail and a delayed list sorted by wakeTime. Each task is wrapped in
 * a pooled TaskNode. The pump, a SignedRequestHandler such as LooperPump, is told through
 * onProgress when the loop needs a wake-up, and it calls pollNext to run one task at a time.
 * forLooper keeps one loop per Looper, and attachToThread allows one loop per thread.
 */
package app.job;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import app.binding.ParcelDecoder;

public final class MessageLoop extends ParcelDecoder implements java.util.concurrent.Executor, app.drawable.state.TaskLoop {
    /** The one task posted to end this loop (HttpServer2.stop posts it once). */
    public DispatchTask quitTask;

    /**
     * Both lists start empty at the sentinel, and h.onEvent(this) is called last so the pump
     * receives a fully initialised loop.
     */
    public MessageLoop(SignedRequestHandler h) {
        super(6);
        this.head = this.sentinel;
        this.tail = this.sentinel;
        this.delayedHead = this.sentinel;
        this.quit = false;
        this.pump = h;
        h.onEvent(this);
    }

    /**
     * Removes and runs one task. It returns -1 when nothing is left or the loop has quit, -2 when
     * more immediate tasks wait, or else the uptime of the earliest delayed task. Immediate tasks
     * always go before delayed ones, and the task runs after the lock is released.
     */
    public final long pollNext() {
        long j = -1;
        TaskNode tmp;
        synchronized (this) {
            if (this.quit) {
                return -1;
            }
            if (this.head != this.sentinel) {
                //在非延迟队列中找到一个
                tmp = this.head;
                this.head = tmp.queueNext;
                if (this.head == this.sentinel) {
                    this.tail = this.sentinel;
                    if (this.delayedHead != this.sentinel) {
                        j = this.delayedHead.wakeTime;
                    }
                } else {
                    j = -2;
                }
                // When the list has just become empty, this writes the sentinel's own prev, which
                // already points to itself.
                this.head.prev = this.sentinel;
            } else if (this.delayedHead == this.sentinel) {
                // 任务全空
                return -1;
            } else {
                //从延迟队列中找出一个
                long now = SystemClock.uptimeMillis();
                // Example: a delayed head at 5000 with now at 4800 returns 5000 without running
                // anything; at 5000 or later the node is taken.
                if (this.delayedHead.wakeTime > now) {
                    //返回最近需要执行的任务的 wakeTime
                    return this.delayedHead.wakeTime;
                }
                tmp = this.delayedHead;
                this.delayedHead = this.delayedHead.queueNext;
                this.delayedHead.prev = this.sentinel;
                if (this.delayedHead != this.sentinel) {
                    j = this.delayedHead.wakeTime;
                }
            }
        }

        CancellableTask service = tmp.task;
        // The node is unlinked and pooled before the task runs. A false result from
        // setOwner(null), which post treats as already cancelled, skips execution.
        tmp.prev = this.sentinel;
        tmp.queueNext = this.sentinel;
        tmp.recycle();
        //执行任务
        if (service.setOwner(null)) {
            service.execute();
        }

        return j;
    }

    /**
     * Appends the task to the immediate list and asks the pump for an immediate wake-up (-2). The
     * task is returned unqueued, with a warning, when the loop has quit, when a pending barrier
     * other than this task is set, or when setOwner rejects the node; in that last case the node
     * goes back to the pool.
     */
    public final CancellableTask post(CancellableTask baseService) {
        TaskNode taskNode = TaskNode.obtain();
        taskNode.wakeTime = -1;
        taskNode.task = baseService;
        taskNode.loop = this;

        synchronized (this) {
            if (this.quit) {
                final CancellableTask baseService2 = baseService;
                RuntimeException runtimeException = new RuntimeException("post task [" + baseService2 + " on a dead loop");
                Log.w("MessageLoop", runtimeException.getMessage(), runtimeException);
                return baseService;
            } else if (this.pendingBarrier != null && this.pendingBarrier != baseService) {
                final CancellableTask baseService2 = baseService;
                RuntimeException runtimeException = new RuntimeException("post task [" + baseService2 + " on a dead loop");
                Log.w("MessageLoop", runtimeException.getMessage(), runtimeException);
                return baseService;
            } else if (baseService.setOwner(taskNode)) {
                if (this.head == this.sentinel) {
                    this.head = taskNode;
                    this.tail = taskNode;
                    taskNode.prev = this.sentinel;
                    taskNode.queueNext = this.sentinel;
                } else if (this.tail != this.sentinel) {
                    taskNode.prev = this.tail;
                    taskNode.queueNext = this.sentinel;
                    this.tail.queueNext = taskNode;
                    this.tail = taskNode;
                } else {
                    // A non-empty list whose tail is the sentinel means head and tail have gone
                    // out of step.
                    throw new IllegalStateException("Something wrong!");
                }
                this.pump.onProgress(-2, SystemClock.uptimeMillis());
                return baseService;
            } else {
                Log.w("MessageLoop", "post task [" + baseService + "] already canceled!!!");
                taskNode.recycle();
                return baseService;
            }
        }
    }

    /**
     * Kotlin lambdas and function references are run through a FunctionTask.
     */
    public final CancellableTask post(kotlin.jvm.functions.Function0<?> function) {
        return post(new FunctionTask(function));
    }

    public final void postDelayed(kotlin.jvm.functions.Function0<?> function, long delayTime) {
        postDelayed(new FunctionTask(function), delayTime);
    }

    /**
     * As an Executor, a loop runs each Runnable as one posted task.
     */
    @Override
    public final void execute(Runnable runnable) {
        // Kind 3 falls to DispatchTask's default branch, which runs the Runnable.
        post(new DispatchTask(3, runnable));
    }

    /**
     * Same as post, for callers that hold this loop as a TaskLoop.
     */
    @Override
    public final void enqueue(app.drawable.state.CancelableTask task) {
        post((CancellableTask) task);
    }

    /**
     * Same as post; some callers name it submit.
     */
    public final CancellableTask submit(CancellableTask task) {
        return post(task);
    }

    public final CancellableTask submitDelayed(CancellableTask task, long delayTime) {
        postDelayed(task, delayTime);
        return task;
    }

    /**
     * A negative delay runs at the current uptime. Unlike post, any pending barrier blocks the
     * call, even the barrier task itself.
     */
    public final void postDelayed(CancellableTask baseService, long delayTime) {
        long currtime = SystemClock.uptimeMillis();

        delayTime = delayTime < 0 ? currtime : (currtime + delayTime);

        TaskNode node = TaskNode.obtain();
        node.wakeTime = delayTime;
        node.task = baseService;
        node.loop = this;
        synchronized (this) {
            if (this.quit || this.pendingBarrier != null) {
                RuntimeException ex = new RuntimeException("post task [" + baseService + " on a dead loop");
                Log.w("MessageLoop", ex.getMessage(), ex);
                return;
            } else if (!baseService.setOwner(node)) {
                Log.w("MessageLoop", "post task [" + baseService + "] already canceled!!!");
                node.recycle();
            } else {
                if (this.delayedHead != this.sentinel) {
                    TaskNode curr = this.delayedHead;
                    // The node goes after every node with an equal or earlier time, so equal times
                    // run in post order. Example: in 100, 200, 200, a new 200 is appended at the
                    // end, and a new 150 goes before the first 200.
                    while (delayTime >= curr.wakeTime) {
                        if (curr.queueNext == this.sentinel) {
                            curr.queueNext = node;
                            node.prev = curr;
                            node.queueNext = this.sentinel;
                            curr = null;
                            break;
                        }
                        curr = curr.queueNext;
                    }
                    if (curr != null) {
                        if (this.delayedHead == curr) {
                            this.delayedHead = node;
                            node.prev = this.sentinel;
                            node.queueNext = curr;
                            curr.prev = node;
                        } else {
                            node.queueNext = curr;
                            node.prev = curr.prev;
                            curr.prev.queueNext = node;
                            curr.prev = node;
                        }
                    }
                } else {
                    this.delayedHead = node;
                    node.prev = this.sentinel;
                    node.queueNext = this.sentinel;
                }
                // With immediate work queued the pump is asked for -2; otherwise it is asked for
                // the earliest delayed time, which may belong to this node or an earlier one.
                if (this.head != this.sentinel) {
                    this.pump.onProgress(-2, currtime);
                } else {
                    this.pump.onProgress(this.delayedHead.wakeTime, currtime);
                }
            }
        }
    }

    /**
     * wakeTime -1 means the node is on the immediate list, and anything else means the delayed
     * list. A node whose links both point to the sentinel and that heads neither list is not
     * queued and is ignored.
     */
    public final void removeTask(TaskNode taskNode) {
        if (taskNode == null) {
            return;
        }

        synchronized (this) {
            if (taskNode.prev == this.sentinel && taskNode.queueNext == this.sentinel
                    && taskNode != this.head && taskNode != this.delayedHead) {
                return;
            }

            // Only the immediate list keeps a tail, so only this branch updates it.
            if (taskNode.wakeTime == -1) {
                if (taskNode == this.head) {
                    this.head = taskNode.queueNext;
                }

                if (taskNode == this.tail) {
                    this.tail = taskNode.prev;
                }

                if (taskNode.prev != this.sentinel) {
                    taskNode.prev.queueNext = taskNode.queueNext;
                }

                if (taskNode.queueNext != this.sentinel) {
                    taskNode.queueNext.prev = taskNode.prev;
                }
            } else {
                if (taskNode == this.delayedHead) {
                    this.delayedHead = taskNode.queueNext;
                }

                if (taskNode.prev != this.sentinel) {
                    taskNode.prev.queueNext = taskNode.queueNext;
                }

                if (taskNode.queueNext != this.sentinel) {
                    taskNode.queueNext.prev = taskNode.prev;
                }
            }

        }

        // Only queued nodes reach here; their links are reset before pooling, so a reused node
        // starts unlinked.
        taskNode.prev = this.sentinel;
        taskNode.queueNext = this.sentinel;
        taskNode.recycle();
    }

    /**
     * Only the first call acts: from then on pollNext returns -1 and post refuses tasks, and the
     * pump is reset once; queued nodes are left in place.
     */
    public final synchronized void quitLoop() {
        if (this.quit) {
            return;
        }
        this.quit = true;
        this.pump.reset();
    }

    /**
     * Lists immediate tasks, then delayed ones with their remaining ms, stopping either list once
     * the text passes 102400 chars. It also re-requests a wake-up for pending work before
     * appending the pump's own info.
     */
    public final void dump(StringBuilder sb) {
        synchronized (this) {
            sb.append("dumpTasks for ").append(this.pump).append("-------\n");
            TaskNode node = this.head;
            while (node != this.sentinel) {
                sb.append("  ").append(node.task.toString()).append('\n');
                node = node.queueNext;
                if (((long) sb.length()) > 102400) {
                    sb.append("\nToo many task, result too big!!!\n");
                    break;
                }
            }
            node = this.delayedHead;
            long currentUp = SystemClock.uptimeMillis();
            while (node != this.sentinel) {
                sb.append("  [").append(node.wakeTime - currentUp).append("ms] ").append(node.task.toString()).append('\n');
                node = node.queueNext;

                if (((long) sb.length()) > 102400) {
                    sb.append("\nToo many task, result too big!!!\n");
                    break;
                }
            }
            if (this.head != this.sentinel) {
                this.pump.onProgress(-2, currentUp);
            } else if (this.delayedHead != this.sentinel) {
                this.pump.onProgress(this.delayedHead.wakeTime, currentUp);
            }
            this.pump.appendDebugInfo(sb);
        }
    }


    /**
     * Loops created by forLooper, keyed by their Looper.
     */
    public static final HashMap loopsByLooper;
    /**
     * The loop bound to the current thread by attachToThread.
     */
    public static final ThreadLocal loopThreadLocal;
    /**
     * For each attached loop, an exception chain naming every thread it was attached from, newest
     * outermost.
     */
    public static final HashMap attachedLoops;

    /**
     * Sentinel TaskNode; eliminates null-pointer checks.
     */
    public static final TaskNode sentinel;
    public final SignedRequestHandler pump; //负责唤醒循环的通道
    public TaskNode head;   //队列头
    public TaskNode tail;    //队列尾
    public TaskNode delayedHead;  //延迟任务队列头
    public boolean quit;   //true 表示循环已退出
    public DispatchTask pendingBarrier; //阻塞任务


    static {
        loopsByLooper = new HashMap();
        loopThreadLocal = new ThreadLocal();
        attachedLoops = new HashMap();

        sentinel = new TaskNode();
        sentinel.prev = sentinel;
        sentinel.queueNext = sentinel;
    }

    /**
     * The thread's attached loop wins; otherwise the loop for its Looper, created on first use, or
     * null on a thread without a Looper.
     */
    public static MessageLoop current() {
        MessageLoop messageLoop = (MessageLoop) loopThreadLocal.get();
        if (messageLoop != null) {
            return messageLoop;
        }
        return forLooper(Looper.myLooper());
    }

    public static MessageLoop forLooper(Looper looper) {
        if (looper == null) {
            return null;
        }
        MessageLoop messageLoop;
        // Holding the map lock makes lookup and creation one step, so concurrent callers for the
        // same Looper get the same loop.
        synchronized (loopsByLooper) {
            messageLoop = (MessageLoop) loopsByLooper.get(looper);
            if (messageLoop == null) {
                messageLoop = new MessageLoop(new LooperPump(looper));
                loopsByLooper.put(looper, messageLoop);
            }
        }

        return messageLoop;
    }

    /**
     * Each call builds a new loop on its own ThreadPump and does not register it in loopsByLooper.
     */
    public static MessageLoop create(String name) {
        if (TextUtils.isEmpty(name)) {
            throw new NullPointerException("name is null!");
        }
        return new MessageLoop(new ThreadPump(name));
    }


    /**
     * Binds this loop to the calling thread and throws if the thread already has one. Each attach
     * is recorded as a new exception wrapping the previous one, so a loop attached from several
     * threads keeps all their names.
     */
    public final void attachToThread() {
        MessageLoop loop = (MessageLoop) loopThreadLocal.get();
        if (loop != null) {
            throw new IllegalStateException("Current thread[" + Thread.currentThread() + "has already attached loop[" + loop + ",can 't attach another loop[" + this + "!!!");
        }
        synchronized (attachedLoops) {
            RuntimeException runtime = (RuntimeException) attachedLoops.get(this);
            if (runtime != null) {
                runtime = new RuntimeException(Thread.currentThread().getName(), runtime);
            } else {
                runtime = new RuntimeException(Thread.currentThread().getName());
            }
            attachedLoops.put(this, runtime);
        }
        loopThreadLocal.set(this);
    }
}
