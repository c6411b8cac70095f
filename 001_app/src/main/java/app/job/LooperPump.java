/*
 * Drives a MessageLoop from an Android Looper. The loop asks for wake-ups through onProgress,
 * which sends message 123456 to a Handler at the wanted uptime. handleMessage then runs tasks
 * through pollNext until the loop is empty, has quit, or asks for a later time. nextWakeupTime
 * holds the earliest wake-up already sent, so a request that is not earlier sends nothing, and
 * reset stops further dispatching.
 */
package app.job;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.StringBuilderPrinter;

import app.util.ActionRunnable;

import java.util.concurrent.atomic.AtomicInteger;

public final class LooperPump extends SignedRequestHandler implements Handler.Callback, LoopHost {
    public final Handler handler;

    public boolean quiting;

    public long nextWakeupTime = Long.MAX_VALUE;
    /**
     * Counts wake-up messages sent but not yet handled; past 50 the pending messages are purged
     * and the count restarts at 1.
     */
    public final AtomicInteger wakeupCount = new AtomicInteger();

    public LooperPump(Looper looper) {
        super(0);
        handler = new Handler(looper, this);
    }

    /**
     * Reset
     */
    @Override
    public final void reset() {
        quiting = true;
        handler.removeMessages(123456);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        wakeupCount.decrementAndGet();

        long dispatchStart = SystemClock.uptimeMillis();
        // creatorThread holds the loop set in onEvent, so onEvent must run before any wake-up
        // message is handled.
        MessageLoop loop = (MessageLoop) this.creatorThread;

        long nextWakeup;
        long now;
        for (; ; ) {
            synchronized (loop) {
                if (quiting) {
                    return true;
                }
                // A wake-up whose time has passed is consumed here, so the next request can
                // schedule again.
                if (this.nextWakeupTime <= dispatchStart) {
                    this.nextWakeupTime = Long.MAX_VALUE;
                }
            }

            nextWakeup = loop.pollNext();
            if (nextWakeup == -1) {
                return true;
            }

            now = SystemClock.uptimeMillis();

            // For -2 (more ready work), tasks keep running in this message for under 3 ms. After
            // that it reschedules at now instead of looping, so the Looper gets to its other
            // messages. Example: with dispatchStart 1000, now 1002 continues and now 1003
            // schedules at 1003.
            if (nextWakeup == -2) {
                if (now - dispatchStart < 3) {
                    continue;
                }
                nextWakeup = now;
            } else if (nextWakeup < 0) {
                throw new IllegalStateException("nextWakeup < 0 : " + nextWakeup);
            }
            break;
        }

        synchronized (loop) {
            onProgress(nextWakeup, now);
        }

        return true;
    }

    /**
     * 在绑定 looper 时触发，绑定线程 和 创建的loop
     */
    @Override
    public final void onEvent(MessageLoop loop) {
        this.creatorThread = loop;
        // On the looper's own thread the loop binds at once; otherwise an ActionRunnable carrying
        // the loop is posted ahead of other messages.
        if (this.handler.getLooper() == Looper.myLooper()) {
            loop.attachToThread();
        } else {
            handler.postAtFrontOfQueue(new ActionRunnable(this, loop));
        }
    }

    /**
     * 按下次唤醒时间安排唤醒消息 <br/>
     *
     * @param workDoneTime 下次唤醒时间，-1 表示无需唤醒，-2 表示立即唤醒 <br/>
     * @param prevUptime   当前时间 <br/>
     */
    @Override
    public final void onProgress(long workDoneTime, long prevUptime) {
        if (this.quiting) {
            Log.w("LooperPump", handler.getLooper().getThread() + " wakeupLocked after quiting!!!");
        } else if (workDoneTime != -1) {

            AtomicInteger atomicInteger = wakeupCount;
            // For -2 the wake-up time is the caller's current uptime, and a message is sent only
            // if that is earlier than the pending one. Example: with 5000 pending, a -2 at 1200
            // sends a message at 1200, and another -2 at 1210 sends nothing.
            if (workDoneTime == -2) {
                if (nextWakeupTime > prevUptime) {
                    nextWakeupTime = prevUptime;
                    if (atomicInteger.incrementAndGet() > 50) {
                        atomicInteger.set(1);
                        handler.removeMessages(123456);
                    }
                    handler.sendEmptyMessageAtTime(123456, prevUptime);
                }
            } else if (workDoneTime < nextWakeupTime) {
                nextWakeupTime = workDoneTime;
                if (atomicInteger.incrementAndGet() > 50) {
                    atomicInteger.set(1);

                    handler.removeMessages(123456);
                }
                handler.sendEmptyMessageAtTime(123456, workDoneTime);
            }
        }
    }

    @Override
    public final void appendDebugInfo(StringBuilder stringBuilder) {
        stringBuilder.append("  pump mWeakupTime:").append(SignedRequestHandler.describeDelay(nextWakeupTime)).append('\n');
        handler.getLooper().dump(new StringBuilderPrinter(stringBuilder), "   ");
    }


    @Override
    public final String toString() {
        return "looperPump-" + handler.getLooper().getThread().getName();
    }
}
