package task;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * The loop: runs posted Cancellables one at a time on the thread(s) of its Pump. Immediate tasks
 * run in posting order; delayed ones by wake time, equal times in posting order. A cancelled task
 * never runs, and nothing runs after quit.
 */
public class FileInfo extends Pump.PumpDriver implements TaskHandler, TaskScheduler {
    /**
     * A queued task; prev/next link it into one of the two lists, and loop is the loop holding it
     * (Cancellable.cancel removes it through that).
     */
    static final class Token {
        Token prev;
        Token next;
        /** -1 on the immediate list, else the uptime to run at. */
        long wakeTime;
        Cancellable task;
        FileInfo loop;
        boolean queued;
    }

    private static final ThreadLocal<FileInfo> sCurrent = new ThreadLocal<>();
    private static final HashMap<Looper, FileInfo> sByLooper = new HashMap<>();

    private final Pump pump;
    private Token head;
    private Token tail;
    private Token delayedHead;
    private boolean quit;

    public FileInfo(Pump pump) {
        this.pump = pump;
        // Last, because the pump may start its thread at once.
        pump.setDriver(this);
    }

    /** The loop the current thread runs, or the one of its Looper, or null. */
    public static FileInfo current() {
        FileInfo loop = sCurrent.get();
        if (loop != null) {
            return loop;
        }
        return forLooper(Looper.myLooper());
    }

    /** One loop per Looper, made on first use. */
    public static FileInfo forLooper(Looper looper) {
        if (looper == null) {
            return null;
        }
        synchronized (sByLooper) {
            FileInfo loop = sByLooper.get(looper);
            if (loop == null) {
                loop = new FileInfo(new Pump.LooperPump(looper));
                sByLooper.put(looper, loop);
            }
            return loop;
        }
    }

    /** A loop on a new thread of that name. */
    public static FileInfo create(String name) {
        if (TextUtils.isEmpty(name)) {
            throw new NullPointerException("name is null!");
        }
        return new FileInfo(new Pump.SingleThreadPump(name));
    }

    /** A loop served by threadCount threads (name_0, name_1, ...); one thread for 1 or less. */
    public static FileInfo create(String name, int threadCount) {
        if (threadCount <= 1) {
            return create(name);
        }
        return new FileInfo(new Pump.MultiThreadPump(name, threadCount));
    }

    @Override
    void attach(Pump pump) {
        FileInfo loop = sCurrent.get();
        if (loop != null && loop != this) {
            throw new IllegalStateException("Current thread[" + Thread.currentThread() + "] has already attached loop["
                    + loop + "], can't attach another loop[" + this + "]!!!");
        }
        sCurrent.set(this);
    }

    /**
     * Runs at most one task, outside the lock. Returns -1 when quit or nothing is queued, -2 when
     * immediate tasks remain, else the earliest delayed wake time (nothing runs before it).
     */
    @Override
    long nextWakeup() {
        Token token;
        long next = -1;
        synchronized (this) {
            if (quit) {
                return -1;
            }
            if (head != null) {
                token = head;
                head = token.next;
                if (head == null) {
                    tail = null;
                    if (delayedHead != null) {
                        next = delayedHead.wakeTime;
                    }
                } else {
                    head.prev = null;
                    next = -2;
                }
            } else if (delayedHead == null) {
                return -1;
            } else {
                if (delayedHead.wakeTime > SystemClock.uptimeMillis()) {
                    return delayedHead.wakeTime;
                }
                token = delayedHead;
                delayedHead = token.next;
                if (delayedHead != null) {
                    delayedHead.prev = null;
                    next = delayedHead.wakeTime;
                }
            }
            token.prev = null;
            token.next = null;
            token.queued = false;
        }
        Cancellable task = token.task;
        token.task = null;
        // attach(null) fails for a task cancelled meanwhile, which then does not run.
        if (task.attach(null)) {
            task.run();
        }
        return next;
    }

    @Override
    public Cancellable post(Cancellable task) {
        Token token = new Token();
        token.wakeTime = -1;
        token.task = task;
        token.loop = this;
        synchronized (this) {
            if (quit) {
                RuntimeException e = new RuntimeException("post task [" + task + "] on a dead loop");
                Log.w("FileInfo", e.getMessage(), e);
                return task;
            }
            if (!task.attach(token)) {
                Log.w("FileInfo", "post task [" + task + "] already canceled!!!");
                return task;
            }
            token.queued = true;
            if (tail == null) {
                head = token;
            } else {
                tail.next = token;
                token.prev = tail;
            }
            tail = token;
            pump.wakeupLocked(-2, SystemClock.uptimeMillis());
        }
        return task;
    }

    /** A negative delay means due now. */
    @Override
    public Cancellable postDelayed(Cancellable task, long delayMillis) {
        long now = SystemClock.uptimeMillis();
        Token token = new Token();
        token.wakeTime = delayMillis < 0 ? now : now + delayMillis;
        token.task = task;
        token.loop = this;
        synchronized (this) {
            if (quit) {
                RuntimeException e = new RuntimeException("post task [" + task + "] on a dead loop");
                Log.w("FileInfo", e.getMessage(), e);
                return task;
            }
            if (!task.attach(token)) {
                Log.w("FileInfo", "post task [" + task + "] already canceled!!!");
                return task;
            }
            token.queued = true;
            // After every node with an equal or earlier time, so equal times keep posting order.
            Token prev = null;
            Token cur = delayedHead;
            while (cur != null && cur.wakeTime <= token.wakeTime) {
                prev = cur;
                cur = cur.next;
            }
            token.prev = prev;
            token.next = cur;
            if (prev == null) {
                delayedHead = token;
            } else {
                prev.next = token;
            }
            if (cur != null) {
                cur.prev = token;
            }
            if (head != null) {
                pump.wakeupLocked(-2, now);
            } else {
                pump.wakeupLocked(delayedHead.wakeTime, now);
            }
        }
        return task;
    }

    @Override
    public Cancellable postTask(Cancellable task) {
        return post(task);
    }

    @Override
    public Cancellable postTaskDelayed(Cancellable task, long delayMillis) {
        return postDelayed(task, delayMillis);
    }

    /** Takes a queued token off its list; a token no longer queued is ignored. */
    void remove(Token token) {
        if (token == null) {
            return;
        }
        synchronized (this) {
            if (!token.queued) {
                return;
            }
            if (token.wakeTime == -1) {
                if (token == head) {
                    head = token.next;
                }
                if (token == tail) {
                    tail = token.prev;
                }
            } else if (token == delayedHead) {
                delayedHead = token.next;
            }
            if (token.prev != null) {
                token.prev.next = token.next;
            }
            if (token.next != null) {
                token.next.prev = token.prev;
            }
            token.prev = null;
            token.next = null;
            token.queued = false;
            token.task = null;
        }
    }

    /** After this no queued task runs and posts are dropped. Idempotent. */
    @Override
    public synchronized void quit() {
        if (quit) {
            return;
        }
        quit = true;
        pump.quit();
    }

    public synchronized boolean isQuit() {
        return quit;
    }

    @Override
    public String toString() {
        return "FileInfo[" + pump + "]";
    }
}
