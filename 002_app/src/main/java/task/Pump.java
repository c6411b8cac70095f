/*
 * Wakes a PumpDriver at the uptime it asks for. nextWakeup returns a time in
 * SystemClock.uptimeMillis terms, -1 when nothing is scheduled, or -2 to be asked again at once.
 * wakeupLocked records an earlier wake time. LooperPump turns wakeups into Handler messages on a
 * Looper, while SingleThreadPump and MultiThreadPump run threads that wait on the driver's
 * monitor. In the threaded pumps, wakeupLocked and quit call notifyAll on the driver, so callers
 * must hold its monitor.
 */
package task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 为 loop 驱动事件分发: 使用 driver 获取下次触发时间, 跟当前时间比较得到延迟
 */
public abstract class Pump {
    protected PumpDriver driver;

    void setDriver(PumpDriver driver) {
        this.driver = driver;
    }
    /**
     * 请求在 <code>next2wake</code> 时间点唤醒 driver.
     *
     * @param next2wake  需要唤醒的下次触发时间; -1 表示无需唤醒, -2 表示使用 next2wake2
     * @param next2wake2 next2wake 为 -2 时使用的触发时间
     */
    abstract void wakeupLocked(long next2wake, long next2wake2);

    /**
     * 停止 pump, 此后不再驱动 driver
     */
    abstract void quit();

    /**
     * attach is called on each driving thread before that thread uses nextWakeup: once for
     * LooperPump and SingleThreadPump, and once per thread for MultiThreadPump.
     */
    abstract static class PumpDriver {
        abstract void attach(Pump pump);

        /**
         * @return 下次需要唤醒的时间点(以 {@link SystemClock#uptimeMillis()} 为基准). 特殊取值:
         * -1: 没有计划中的任务, 等待唤醒
         * -2: 需要立即再次调用 nextWakeup()
         */
        abstract long nextWakeup();
    }

    /***
     * 使用Handler把事件放进消息队列, 排队. 会占用消息池
     */
    static class LooperPump extends Pump implements Handler.Callback {
        private final Handler mHandler;
        private boolean quitting;
        /**
         * 估算消息队列中尚未处理的消息数
         */
        private AtomicInteger pendingCount = new AtomicInteger();
        // 下一次驱动触发时间, 应该同在队列中的时间一致
        private long nextWakeup = Long.MAX_VALUE;

        LooperPump(Looper looper) {
            // The pump is its own Handler.Callback, so its messages reach handleMessage on the
            // looper's thread.
            mHandler = new Handler(looper, this);
        }

        @Override
        void quit() {
            // Queued pump messages are dropped; a message already being handled returns at its
            // next check of quitting.
            quitting = true;
            mHandler.removeMessages(123456);
        }

        @Override
        void setDriver(final PumpDriver driver) {
            super.setDriver(driver);
            // attach always runs on the looper's thread: directly when already there, otherwise
            // posted at the front of the queue ahead of any pump message.
            if (mHandler.getLooper() == Looper.myLooper()) {
                driver.attach(LooperPump.this);
            } else {
                // 不在 looper 内部初始化, 放队列头执行attach()
                mHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        driver.attach(LooperPump.this);
                    }
                });
            }
        }

        @Override
        void wakeupLocked(long next2wake, long next2wake2) {
            if (quitting) {
                Log.w("LooperPump", mHandler.getLooper().getThread() + " wakeupLocked after quiting!!!");
                return;
            }
            // 保存的是队列中已安排的下次时间, 不是当前使用的时间
            if (next2wake == -1) { // 无需唤醒
                return;
            }
            if (next2wake == -2) { // 使用 next2wake2 作为触发时间
                next2wake = next2wake2;
            }
            // Only a time earlier than the one already queued sends a message. Later requests are
            // still covered, because handleMessage asks the driver again on every run.
            if (next2wake < nextWakeup) {
                nextWakeup = next2wake;
                // pendingCount is sent minus handled messages. With 50 outstanding, the next send
                // sees 51, so all queued pump messages are removed and the count restarts at 1 for
                // the one about to be sent. Dropping them is harmless because the new time is the
                // earliest.
                int count = pendingCount.incrementAndGet();
                // 队列中积压的消息过多时, 清除后重新发送
                if (count > 50) {
                    pendingCount.set(1);
                    mHandler.removeMessages(123456);
                }
                mHandler.sendEmptyMessageAtTime(123456, next2wake);
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            pendingCount.decrementAndGet();

            long now = SystemClock.uptimeMillis();

            final PumpDriver driver = this.driver;
            long next2Wake;
            long current;
            for (; ; ) {
                synchronized (driver) {
                    if (quitting) {
                        return true;
                    }
                    // The due message has arrived, so the recorded time is cleared and the next
                    // wakeupLocked can post even a later time.
                    if (nextWakeup <= now) {
                        nextWakeup = Long.MAX_VALUE;
                    }
                }
                next2Wake = driver.nextWakeup();
                // With nothing due, no message is sent until a later wakeupLocked posts one.
                if (next2Wake == -1) {
                    // 无需再唤醒
                    return true;
                }
                current = SystemClock.uptimeMillis();
                // A real time ends the loop and is scheduled; any negative value other than -2 is
                // a driver error.
                if (next2Wake != -2) {
                    if (next2Wake < 0) {
                        throw new IllegalStateException("nextWakeup < 0 : " + next2Wake);
                    }
                    break;
                }
                // 连续执行满 3ms 后让出 looper, 按当前时间重新安排
                if (current - now >= 3) {
                    // Repeated -2 answers for 3 ms or more since this message began are cut off,
                    // and the rest is rescheduled at the current time so other looper messages get
                    // a turn. For example, handling starts at 1000 and -2 keeps coming until 1003,
                    // so a message is sent for 1003.
                    next2Wake = current;
                    break;
                }
            }

            synchronized (driver) {
                wakeupLocked(next2Wake, current);
            }

            return true;
        }

        public String toString(){
            return "looperPump-"+mHandler.getLooper().getThread().getName();
        }
    }

    /**
     * 使用单独的线程驱动
     */
    static class SingleThreadPump extends Pump implements Runnable {
        private final Thread thread;
        // 下一次驱动触发时间
        private long nextWakeup = Long.MAX_VALUE;
        private boolean quitting;

        public SingleThreadPump(String threadName) {
            // The thread starts in setDriver and attaches the driver itself, so attach and
            // nextWakeup run on it.
            thread = new Thread(this, threadName);
        }

        @Override
        void quit() {
            quitting = true;
            // The waiting thread wakes, sees quitting and returns.
            driver.notifyAll();
        }

        @Override
        void setDriver(PumpDriver driver) {
            super.setDriver(driver);
            thread.start();
        }

        @Override
        void wakeupLocked(long next2wake, long next2wake2) {
            if (quitting) {
                Log.w("SingleThreadPump", thread + " wakeupLocked after quiting!!!");
                return;
            }

            if (next2wake == -1) { // 立即返回
                return;
            }
            // 使用 next2wake2 作为触发时间
            if (next2wake == -2) {
                next2wake = next2wake2;
            }
            // An earlier time is recorded and the waiting thread is woken to shorten its wait;
            // later times are ignored because the thread queries the driver again after each wake.
            if (next2wake < nextWakeup) {
                nextWakeup = next2wake;
                driver.notifyAll();
            }
        }

        @Override
        public void run() {
            final PumpDriver driver = this.driver;
            driver.attach(SingleThreadPump.this);

            for (; ; ) {
                synchronized (driver) {
                    if (quitting)
                        return;
                    // This is cleared before querying the driver, so a wakeupLocked that arrives
                    // during nextWakeup is recorded and honoured in the wait below.
                    nextWakeup = Long.MAX_VALUE;
                }
                long timeToWake = driver.nextWakeup();
                for (; ; ) { // 等待到触发时间
                    long now = SystemClock.uptimeMillis();
                    synchronized (driver) {
                        if (quitting)
                            return;

                        // -2 returns to the outer loop to ask the driver again.
                        if (timeToWake == -2) { // 立即再次获取
                            break;
                        }
                        long timeoutMillis;
                        // With nothing scheduled, the thread waits without timeout unless a wakeup
                        // was requested meanwhile.
                        if (timeToWake == -1) {
                            if (nextWakeup == Long.MAX_VALUE)
                                timeoutMillis = Long.MAX_VALUE;
                            else {
                                timeoutMillis = nextWakeup - now;
                            }
                        } else if (timeToWake >= 0) {
                            // The thread waits for the earlier of the driver's time and any
                            // requested wakeup. If the driver says now+100 and a wakeupLocked then
                            // records now+20 and notifies, the recheck gives a timeout of about 20
                            // ms.
                            if (timeToWake >= nextWakeup) {
                                timeoutMillis = nextWakeup - now;
                            } else {
                                nextWakeup = timeToWake;
                                timeoutMillis = timeToWake - now;
                            }
                        } else
                            throw new IllegalStateException("nextWakeup < 0 : " + timeToWake);

                        // Interrupts and notifications loop back to recompute the timeout; a
                        // timeout of zero or less breaks out to query the driver.
                        if (timeoutMillis == Long.MAX_VALUE) {
                            try {
                                driver.wait();
                            } catch (InterruptedException ignored) {
                            }
                        } else if (timeoutMillis <= 0) {
                            break;
                        } else {
                            try {
                                driver.wait(timeoutMillis);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
            }
        }

        public String toString() {
            return "threadPump-" + thread.getName();
        }
    }

    public static class MultiThreadPump extends Pump implements Runnable {
        private final Thread[] threads;
        // 下一次驱动触发时间
        private long nextWakeup = Long.MAX_VALUE;
        private boolean quitting;

        public MultiThreadPump(String threadName, int threadCount) {
            Thread[] threads = new Thread[threadCount];
            for (int i = 0; i < threadCount; i++) {
                threads[i] = new Thread(this, threadName + "_" + i);
            }
            this.threads = threads;
        }

        @Override
        void quit() {
            quitting = true;
            driver.notifyAll();
        }

        @Override
        void setDriver(PumpDriver driver) {
            super.setDriver(driver);
            // Every thread runs the same loop and attaches the driver. All of them share
            // nextWakeup and the driver's monitor, so one notifyAll wakes them all to recheck.
            for (Thread thread : threads) {
                thread.start();
            }
        }

        @Override
        void wakeupLocked(long next2wake, long next2wake2) {
            if (quitting) {
                Log.w("MultiThreadPump", threads[0] + " wakeupLocked after quiting!!!");
                return;
            }
            if (next2wake == -1) { // 立即返回
                return;
            }
            // 使用 next2wake2 作为触发时间
            if (next2wake == -2) {
                next2wake = next2wake2;
            }
            if (next2wake < nextWakeup) {
                nextWakeup = next2wake;
                driver.notifyAll();
            }
        }

        @Override
        public void run() {
            final PumpDriver driver = this.driver;
            driver.attach(MultiThreadPump.this);

            // This follows the same wait protocol as SingleThreadPump, with each thread clearing
            // the shared nextWakeup before its own query.
            while (true) {
                synchronized (driver) {
                    if (quitting)
                        return;
                    nextWakeup = Long.MAX_VALUE;
                }
                long timeToWake = driver.nextWakeup();
                while (true) { // 等待到触发时间
                    long now = SystemClock.uptimeMillis();
                    synchronized (driver) {
                        if (quitting)
                            return;

                        if (timeToWake == -2) { // 立即再次获取
                            break;
                        }
                        long timeoutMillis;
                        if (timeToWake == -1) {
                            if (nextWakeup == Long.MAX_VALUE)
                                timeoutMillis = Long.MAX_VALUE;
                            else {
                                timeoutMillis = nextWakeup - now;
                            }
                        } else if (timeToWake >= 0) {
                            if (timeToWake >= nextWakeup) {
                                timeoutMillis = nextWakeup - now;
                            } else {
                                nextWakeup = timeToWake;
                                timeoutMillis = timeToWake - now;
                            }
                        } else
                            throw new IllegalStateException("nextWakeup < 0 : " + timeToWake);

                        if (timeoutMillis == Long.MAX_VALUE) {
                            try {
                                driver.wait();
                            } catch (InterruptedException ignored) {
                            }
                        } else if (timeoutMillis <= 0) {
                            break;
                        } else {
                            try {
                                driver.wait(timeoutMillis);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
            }
        }

        public String toString() {
            return "ThreadsPump-" + threads[0].getName();
        }
    }
}
