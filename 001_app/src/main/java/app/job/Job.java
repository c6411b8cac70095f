/*
 * Base for a one-shot job that must be driven from the thread that built it. start moves state
 * from 1 to 2 and calls onStart, and one of the finish methods moves it to 5, 4 or 3; after that,
 * most calls that change state throw. Async tasks registered with trackTask are kept by id, so
 * cancelAllTrackedTasks can cancel them together. Each transition is stamped on a MarkTracker,
 * which is dumped on finish when debug logging is on.
 */
package app.job;

import android.util.Log;
import android.util.SparseArray;

public abstract class Job {
    public final Thread ownerThread;  //Job 创建线程
    public final MarkTracker tracker; //性能追踪器，调试方便
    public RuntimeException failure; // 任务结束时记录的调用栈
    public int state = 1; // 1=ready, 2=running, 3/4/5=finished
    public final SparseArray tasks; //Job 中登记的异步任务列表


    public Job(String tag) {
        tasks = new SparseArray<>();
        tracker = new MarkTracker(tag);
        tracker.addMark("job-create");
        ownerThread = Thread.currentThread();
    }

    public final void cancelAllTrackedTasks() {
        //cancel tracked tasks
        checkThread();
        checkNotFinished();
        tracker.addMark("cancel-all-tracked-tasks");
        // The tracked map is read and cleared under the job's lock, which trackTask and
        // untrackTask2 also hold.
        synchronized (this) {
            if (tasks.size() == 0) {
                return;
            }
            for (int i = 0; i < tasks.size(); i++) {
                CancellableTask task = (CancellableTask) tasks.valueAt(i);
                if (task != null) {
                    task.cancel();
                }
            }
            tasks.clear();
        }
    }

    public final boolean isFinished() {
        int i = state;
        if (i == 5 || i == 4 || i == 3) {
            return true;
        }
        return false;
    }

    public final void checkNotFinished() {
        if (isFinished()) {
            // The exception stored at finish time becomes the cause, so the error shows where the
            // job was finished.
            if (failure != null) {
                throw new RuntimeException("Job already finished!", failure);
            } else {
                throw new IllegalAccessError("Job already finished!");
            }
        }
    }

    public final void checkThread() {
        if (Thread.currentThread() != this.ownerThread) {
            throw new IllegalAccessError("This method must access in creater thread[" + this.ownerThread + "], current is: " + Thread.currentThread());
        }
    }

    public final synchronized void trackTask(int taskId, CancellableTask task) {
        // A task that is already cancelled is dropped before the finished check, so registering it
        // never throws, even on a finished job.
        if (task.isCancelled()) {
            return;
        }
        checkNotFinished();
        this.tasks.put(taskId, task);
    }


    public final synchronized void untrackTask2(int taskId) {
        Log.d("jdoe", "untrackTask() called with: taskId = [" + taskId + "]");
        this.tasks.delete(taskId);
    }

    public final void finishCancelled(String reason) {
        checkThread();
        checkNotFinished();
        // A bare exception captures the call stack of the finishing call for later
        // checkNotFinished errors.
        failure = new RuntimeException();
        state = 4;
        MarkTracker markTracker = tracker;
        markTracker.addMark(reason);
        markTracker.finish(reason);
        if (MarkTracker.isDebugEnabled()) {
            markTracker.dump("", true);
        }
    }

    public final void finishWithDetails(String reason, String str) {
        checkThread();
        checkNotFinished();
        failure = new RuntimeException();
        state = 5;
        MarkTracker markTracker = tracker;
        markTracker.addMark(reason);
        markTracker.finish(reason);
        if (MarkTracker.isDebugEnabled()) {
            markTracker.dump(str, true);
        }
    }

    public final void finishFailed(String reason) {
        checkThread();
        checkNotFinished();
        failure = new RuntimeException();
        state = 3;
        MarkTracker markTracker = tracker;
        markTracker.addMark(reason);
        markTracker.finish(reason);
        // finishFailed dumps with isDebug false, so its summary goes to the info log and its marks
        // to the warning log.
        if (MarkTracker.isDebugEnabled()) {
            markTracker.dump("", false);
        }
    }


    public final void start() {
        checkThread();
        // Starting a finished job is silently ignored, while starting one that is already running
        // throws.
        if (this.isFinished()) {
            return;
        }
        if (this.state != 1) {
            //Job只能 Start 一次, 不能复用
            throw new IllegalAccessError("already started! - " + this.state);
        }
        this.state = 2;
        onStart();
    }

    /**
     * Job 开始，由子类实现
     */
    public abstract void onStart();


}
