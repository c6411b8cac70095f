/*
 * Drives a MessageLoop either from one dedicated thread (mode 1) or from several threads sharing
 * the same loop (mode 0). Each thread repeatedly calls pollNext, then waits on the loop's monitor
 * until the earliest known wakeup time; onProgress lowers that time and wakes the waiters when
 * earlier work arrives, and reset stops them. onEvent has to run first: it stores the loop in
 * creatorThread and only then starts the threads, which read that field in run. nextWakeup and
 * stopped are shared by all threads and guarded by the loop's monitor.
 */
package app.job;

import android.os.SystemClock;
import android.util.Log;

public final class ThreadPump extends SignedRequestHandler implements Runnable {
    /**
     * Set by reset; each pump thread checks it under the loop's monitor before polling and before
     * every wait.
     */
    public boolean stopped;
    /**
     * 1 for the single-thread constructor, 0 for the multi-thread one; every switch in this class
     * branches on it.
     */
    public final int mode;
    /**
     * Earliest uptime in milliseconds at which a thread should poll again, with Long.MAX_VALUE
     * meaning none; set back to MAX_VALUE before each poll and lowered by poll results or
     * onProgress.
     */
    public long nextWakeup;
    /**
     * Holds a Thread in mode 1 and a Thread[] in mode 0, cast to match mode wherever it is used.
     */
    public final Object threads;

    @Override
    public final void run() {
        // Mode 0 runs pumpLoop; the default branch inlines the same algorithm for the single
        // thread.
        switch (this.mode) {
            case 0:
                pumpLoop();
                return;
            default:
                MessageLoop loopBlocked = (MessageLoop) this.creatorThread;
                loopBlocked.attachToThread();
                nextJiffires:
                while (true) {
                    synchronized (loopBlocked) {
                        if (!this.stopped) {
                            this.nextWakeup = Long.MAX_VALUE;
                        } else {
                            return;
                        }
                    }
                    // pollNext runs outside the monitor. A result of -2 asks for an immediate
                    // re-poll, -1 brings no new deadline, and any other value must be a
                    // non-negative uptime deadline; other negatives throw IllegalStateException.
                    long nextJiffires2 = loopBlocked.pollNext();
                    // After each wait the same poll result is re-evaluated against the current
                    // time and a nextWakeup that onProgress may have lowered in the meantime.
                    while (true) {
                        long nowJiffires = SystemClock.uptimeMillis();
                        synchronized (loopBlocked) {
                            if (!this.stopped) {
                                if (nextJiffires2 != -2) {
                                    long timeToWait;
                                    if (nextJiffires2 != -1) {
                                        if (nextJiffires2 >= 0) {
                                            // Only an earlier deadline replaces the stored one,
                                            // since onProgress may already have set a sooner one.
                                            // Example: nextWakeup MAX_VALUE, deadline 10500, now
                                            // 10000 gives a 500 ms timed wait; once 10500 is
                                            // reached the wait comes out as 0 and the thread polls
                                            // again.
                                            if (nextJiffires2 < this.nextWakeup) {
                                                this.nextWakeup = nextJiffires2;
                                                timeToWait = this.nextWakeup - nowJiffires;
                                            } else {
                                                timeToWait = this.nextWakeup - nowJiffires;
                                            }
                                        } else {
                                            throw new IllegalStateException("nextWakeup < 0 : " + nextJiffires2);
                                        }
                                    } else if (this.nextWakeup == Long.MAX_VALUE) {
                                        timeToWait = Long.MAX_VALUE;
                                    } else {
                                        timeToWait = this.nextWakeup - nowJiffires;
                                    }
                                    // MAX_VALUE means nothing is scheduled, so the thread sleeps
                                    // until onProgress or reset calls notifyAll; a wait of zero or
                                    // less means the deadline has passed and the outer loop polls
                                    // again.
                                    if (timeToWait == Long.MAX_VALUE) {
                                        try {
                                            loopBlocked.wait();
                                        } catch (InterruptedException ex) {
                                            // an interrupt only re-runs the wait computation
                                        }
                                    } else if (timeToWait <= 0) {
                                        continue nextJiffires;
                                    } else {
                                        try {
                                            loopBlocked.wait(timeToWait);
                                        } catch (InterruptedException ex) {
                                            // an interrupt only re-runs the wait computation
                                        }
                                    }
                                } else {
                                    continue nextJiffires;
                                }
                            } else {
                                return;
                            }
                        }
                    }
                }
        }
    }

    /**
     * Loop run by every thread of a multi-thread pump against the same loop; each thread polls and
     * waits on its own while sharing nextWakeup.
     */
    private final void pumpLoop() {
        MessageLoop loopBlocked = (MessageLoop) this.creatorThread;
        loopBlocked.attachToThread();
        nextJiffires:
        while (true) {
            synchronized (loopBlocked) {
                if (this.stopped) {
                    return;
                }
                this.nextWakeup = Long.MAX_VALUE;
            }
            long nextJiffires2 = loopBlocked.pollNext();
            while (true) {
                long nowJiffires = SystemClock.uptimeMillis();
                synchronized (loopBlocked) {
                    if (!this.stopped) {
                        if (nextJiffires2 == -2) {
                            continue nextJiffires;
                        }
                        long timeToWait;
                        // A -1 result keeps whatever deadline is stored, so a thread woken by
                        // onProgress computes its wait from that newer deadline.
                        if (nextJiffires2 == -1) {
                            if (this.nextWakeup == Long.MAX_VALUE) {
                                timeToWait = Long.MAX_VALUE;
                            } else {
                                timeToWait = this.nextWakeup - nowJiffires;
                            }
                        } else if (nextJiffires2 < 0) {
                            throw new IllegalStateException("nextWakeup < 0 : " + nextJiffires2);
                        } else if (nextJiffires2 < this.nextWakeup) {
                            this.nextWakeup = nextJiffires2;
                            timeToWait = this.nextWakeup - nowJiffires;
                        } else {
                            timeToWait = this.nextWakeup - nowJiffires;
                        }
                        if (timeToWait == Long.MAX_VALUE) {
                            try {
                                loopBlocked.wait();
                            } catch (InterruptedException ex) {
                                // an interrupt only re-runs the wait computation
                            }
                        } else if (timeToWait <= 0) {
                            continue nextJiffires;
                        } else {
                            try {
                                loopBlocked.wait(timeToWait);
                            } catch (InterruptedException ex) {
                                // an interrupt only re-runs the wait computation
                            }
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final void onProgress(long wakeupAt, long lastAt) {
        switch (this.mode) {
            case 0:
                if (!this.stopped) {
                    // -1 carries no deadline and is ignored, and -2 falls back to lastAt. Only an
                    // earlier time is stored and wakes the waiters: with nextWakeup 10500 and
                    // wakeupAt 10200, the value becomes 10200 and all pump threads recompute their
                    // waits.
                    if (wakeupAt != -1) {
                        if (wakeupAt == -2) {
                            wakeupAt = lastAt;
                        }
                        if (wakeupAt < this.nextWakeup) {
                            this.nextWakeup = wakeupAt;
                            ((MessageLoop) this.creatorThread).notifyAll();
                            return;
                        }
                        return;
                    }
                    return;
                }
                // After reset a wakeup is only logged as a warning, naming the first pump thread.
                Log.w("MultiThreadPump", ((Thread[]) this.threads)[0] + " wakeupLocked after quiting!!!");
                return;
            default:
                if (this.stopped) {
                    Log.w("SingleThreadPump", ((Thread) this.threads) + " wakeupLocked after quiting!!!");
                    return;
                } else if (wakeupAt != -1) {
                    if (wakeupAt == -2) {
                        wakeupAt = lastAt;
                    }
                    if (wakeupAt < this.nextWakeup) {
                        this.nextWakeup = wakeupAt;
                        ((MessageLoop) this.creatorThread).notifyAll();
                        return;
                    }
                    return;
                } else {
                    return;
                }
        }
    }

    @Override
    public final void reset() {
        switch (this.mode) {
            case 0:
                this.stopped = true;
                ((MessageLoop) this.creatorThread).notifyAll();
                return;
            default:
                this.stopped = true;
                ((MessageLoop) this.creatorThread).notifyAll();
                return;
        }
    }

    @Override
    public final void appendDebugInfo(StringBuilder buffer) {
        switch (this.mode) {
            case 0:
                buffer.append("  pump mWeakupTime:");
                buffer.append(SignedRequestHandler.describeDelay(this.nextWakeup));
                buffer.append('\n');
                return;
            default:
                buffer.append("  pump mWeakupTime:");
                buffer.append(SignedRequestHandler.describeDelay(this.nextWakeup));
                buffer.append('\n');
                return;
        }
    }

    @Override
    public final void onEvent(MessageLoop loopBlocked) {
        switch (this.mode) {
            case 0:
                this.creatorThread = loopBlocked;
                for (Thread threadBlocked : (Thread[]) this.threads) {
                    threadBlocked.start();
                }
                return;
            default:
                this.creatorThread = loopBlocked;
                ((Thread) this.threads).start();
                return;
        }
    }

    @Override
    public final String toString() {
        switch (this.mode) {
            case 0:
                return "ThreadsPump-" + ((Thread[]) this.threads)[0].getName();
            default:
                return "threadPump-" + ((Thread) this.threads).getName();
        }
    }

    /**
     * Single-thread pump; the thread runs this object and is not started until onEvent.
     */
    public ThreadPump(String name) {
        super(0);
        this.mode = 1;
        this.nextWakeup = Long.MAX_VALUE;
        this.threads = new Thread(this, name);
    }

    /**
     * Multi-thread pump with threads named name_0, name_1 and so on; for example "io" with 2 gives
     * io_0 and io_1.
     */
    public ThreadPump(String name, int nThreads) {
        super(0);
        this.mode = 0;
        this.nextWakeup = Long.MAX_VALUE;
        Thread[] local_threads = new Thread[nThreads];
        for (int i = 0; i < nThreads; i++) {
            local_threads[i] = new Thread(this, name + "_" + i);
        }
        this.threads = local_threads;
    }
}
