/*
 * Reruns a RetryJob after delays that grow while retries keep failing. A RetryTimer captures the
 * current thread's FileInfo and posts a FunctionTask to it. When that task fires, RetryInvoker
 * calls back into the timer, which executes the job unless the job is already marked running.
 * advancePolicy raises the level and arms the next run, retryNow runs at once without changing the
 * level, and reset returns to level 0. handleRetry either resets the job's timer and detaches it,
 * or only cancels its queued run.
 */
package service;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.reflect.KFunction;
import task.Cancellable;
import task.FileInfo;
import task.FunctionTask;

/**
 * 利用 {@link FileInfo} 按逐级增大的间隔进行重试
 */
public abstract class RetryController extends RetryStrategy {

    /**
     * Nothing happens when the job has no retrier, and the retrier must be a RetryTimer or the
     * cast throws. With immediately set, level and count return to zero and the job's retrier is
     * cleared. Otherwise only the queued run is cancelled, and the level already reached is kept
     * for the next advancePolicy.
     */
    @Override
    protected void handleRetry(RetryJob api, boolean immediately) {
        Retrier retrier;
        if ((retrier = api.getRetrier()) == null) {
            return;
        }

        RetryTimer retryTimer = (RetryTimer) retrier;

        if (immediately) {
            retryTimer.reset();
        } else {
            retryTimer.cancelPending();
        }

        if (immediately) {
            api.setRetrier((Retrier) null);
        }
    }

    public static final class RetryTimer implements Retrier {
        /**
         * Every timer shares this instance; it holds no per-timer state.
         */
        public static final RetryDelays policy = new RetryDelays(null);
        private final RetryJob retryable;
        private final FileInfo handler;
        private final KFunction retryAction;

        // 当前等级
        private int level;
        // 当前等级重试次数
        private int attempts;

        /**
         * The single queued run, or null when none is queued. advancePolicy cancels it before
         * posting a new one, so a timer never has two posted runs at once.
         */
        private Cancellable pendingTask;

        public RetryTimer(RetryJob mRetry) {
            retryable = mRetry;
            // Every later run is posted here, so checkNotNull throws if the timer is built on a
            // thread with no current FileInfo.
            handler = FileInfo.current();
            Intrinsics.checkNotNull(this.handler);
            retryAction = new RetryInvoker(this);
        }

        /**
         * 执行 {@link #retryable}; 如果它正在运行 ({@link RetryJob#isRunning}), 则忽略
         *
         * @see RetryInvoker#retry()
         */
        private void retryImmediately() {
            // This is reached only from the posted task, which has already fired, so the reference
            // is dropped rather than cancelled. A job already marked running is skipped and
            // logged; otherwise it is marked running before execute.
            pendingTask = null;
            if (this.retryable.isRunning()) {
                RetryJob retryable = this.retryable;
                Logger.log(retryable.tag, retryable.name + "~ retryNow for " + retryable.label + "-" + retryable.hashCode() + " ignored by retrying");
                return;
            }
            this.retryable.setRunning(true);
            this.retryable.execute();
        }

        /**
         * @see RetryInvoker#retry()
         */
        public final void advancePolicy(String source) {
            // From level 0 the first call moves to level 1 with count 1. Level 1 holds for counts
            // 1 to 10, and the eleventh call moves to level 2 with count 1. Levels 2 and 3 hold
            // for 20 and 30 calls. From reset this gives 10 runs 5 s apart, then 20 at 1 minute,
            // then 30 at 5 minutes, then 30-minute runs.
            int callCountSameLevel = attempts;
            int oldLevel = level;
            attempts++;

            switch (level) {
                case 0:
                    level = 1;
                    break;
                case 1:
                    if (attempts > 10) {
                        level = 2;
                        attempts = 1;
                    }
                    break;
                case 2:
                    if (attempts > 20) {
                        level = 3;
                        attempts = 1;
                    }
                    break;
                case 3:
                    if (attempts > 30) {
                        level = 4;
                        attempts = 1;
                    }
                    break;
                case 4:
                    if (attempts > 2147483547) {
                        level = 1;
                        attempts = 1;
                    }
                    break;
            }

            Logger.log(this.retryable.tag, this.retryable.name + "~ advancePolicy for " + this.retryable.label + "-" + this.retryable.hashCode() + ": " + policy.computeLabel(oldLevel) + "(" + callCountSameLevel + ") -> " + policy.computeLabel(level) + "(" + attempts + "): " + source);
            // The new delay replaces the earlier queued run instead of adding a second one.
            cancelPending();
            this.pendingTask = (Cancellable) this.handler.postDelayed(new FunctionTask((Function0) this.retryAction), policy.computeDelay(level));
        }


        public final void cancelPending() {
            Cancellable pending = this.pendingTask;
            if (pending == null) {
                return;
            }

            pending.cancel();
            this.pendingTask = null;
        }

        /**
         * After this, the next advancePolicy starts again at the 5-second level with count 1.
         */
        public final void reset() {
            this.level = 0;
            this.attempts = 0;
            this.cancelPending();
        }

        /**
         * 取消待执行的重试并立即执行一次
         */
        public final void retryNow() {
            // The queued run is cancelled but level and count stay, so a later advancePolicy
            // continues from the level already reached.
            cancelPending();

            if (this.retryable.isRunning()) {
                RetryJob retryable = this.retryable;
                Logger.log(retryable.tag, retryable.name + "~ retryNow for " + retryable.label + "-" + retryable.hashCode() + " ignored by retrying");
                return;
            }

            this.retryable.setRunning(true);
            this.retryable.execute();
        }

        public static final void onTaskFired(RetryTimer timer) {
            timer.retryImmediately();
        }

        public static final class RetryDelays {
            // 当前力度层级, 0不重试
            static final int NONE = 0;
            static final int SHORT = 1;
            static final int MID = 2;
            static final int LONG = 3;
            static final int HUGE = 4;

            public RetryDelays(DefaultConstructorMarker marker) {
                this();
            }

            private RetryDelays() {
            }

            /**
             * Level 0 gives no delay, and unknown levels fall back to 5 seconds.
             */
            private long computeDelay(int level) {
                switch (level) {
                    case NONE:
                        return 0L;
                    case SHORT:
                        return 5000L;
                    case MID:
                        return 60000L;
                    case LONG:
                        return 300000L;
                    case HUGE:
                        return 1800000L;
                    default:
                        return 5000L;
                }
            }

            private String computeLabel(int level) {
                switch (level) {
                    case NONE:
                        return "none";
                    case SHORT:
                        return "5-second";
                    case MID:
                        return "1-minute";
                    case LONG:
                        return "5-minute";
                    case HUGE:
                        return "30-minute";
                    default:
                        return "unknow-" + level;
                }
            }

        }
    }
}
