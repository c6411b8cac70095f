/*
 * A cancellable task whose kind code picks what execute does with its payload. Kind 0 quits a
 * MessageLoop, and kind 1 delivers a ResultTask's value and error to its callback. Kind 2 puts the
 * device to sleep when a stored screen-off flag is set. Any other kind runs the payload as a
 * Runnable; MessageLoop.execute uses kind 3 for this.
 */
package app.job;

import android.os.SystemClock;

import adb.PowerManagerModule;

import dorsazo.client.KeyValueStore;

import monitor.LongTimeMonitor;

import sorting.ActionBuilder;

import app.binding.ParcelDecoder;

public final class DispatchTask extends CancellableTask {
    public final int kind;
    public final Object payload;
    public DispatchTask(int tag, Object payload) {
        this.kind = tag;
        this.payload = payload;
    }

    @Override
    public final void execute() {
        switch (this.kind){
            case 0:
                ((MessageLoop)this.payload).quitLoop();
                return;
            case 1:
                // The cancellation check and onResult run under the ResultTask's lock, while
                // onComplete is called after leaving it, and only for a task that was not
                // cancelled.
                ResultTask task = (ResultTask) this.payload;
                synchronized (task) {
                    if (task.isCancelled()) {
                        // A cancelled task only has its callable cleared, and neither callback
                        // method runs.
                        if (task.callable == null) {
                            return;
                        }
                        task.callable = null;
                        return;
                    }
                    task.callback.onResult(task.value, task.error);
                }
                task.callback.onComplete();
                return;
            case 2:
                KeyValueStore store = ActionBuilder.getKeyValueStore();
                if ("true".equals(store.get("longtime_last_screen_off")) && !((LongTimeMonitor) this.payload).screenOff) {
                    ParcelDecoder.logVerbose("LongTimeMonitor", null, "Screen off for last time screen off.", null);
                    PowerManagerModule.getInstance().goToSleep(SystemClock.uptimeMillis());
                }
                // The flag is cleared after every check, so one stored "true" can cause at most
                // one sleep.
                store.put("longtime_last_screen_off", "");
                return;
            default:
                ((Runnable) this.payload).run();
        }

    }

    @Override
    public String toString() {
        // Only kind 1 names its callback; other kinds fall back to the inherited toString.
        switch (this.kind) {
            case 1:
                return "callback:" + ((ResultTask) this.payload).callback;
            default:
                return super.toString();
        }
    }
}
