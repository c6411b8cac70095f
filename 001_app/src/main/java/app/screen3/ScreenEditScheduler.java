package app.screen3;

import app.job.CancellableTask;
import app.job.FunctionTask;
import app.job.MessageLoop;
import app.json2.Supplier;
import app.netcore2.ReferenceInvoker;
import app.runtime.AppGlobals;

import java.util.ArrayList;
import java.util.HashMap;

public final class ScreenEditScheduler {

    public FunctionTask editTask;
    public String screenId;
    public final MessageLoop scheduler;
    public final ArrayList pendingCallbacks = new ArrayList();
    public final HashMap cache = new HashMap();
    public String defaultName = "";
    public boolean editing = false;
    public boolean enabled = false;
    @SuppressWarnings("unchecked")
    public static final kotlin.Lazy<ScreenEditScheduler> lazySupplier = (kotlin.Lazy<ScreenEditScheduler>) (kotlin.Lazy<?>) kotlin.LazyKt.lazy(new Supplier(8));
    /** The same shared scheduler under the name the monitors use. */
    public static final kotlin.Lazy<ScreenEditScheduler> threadPool = lazySupplier;
    /** Disk info to send with the next screen edit (DiskMonitor fills it). */
    public final ArrayList<com.dorsazo.data.DiskInfo> diskInfos = new ArrayList<>();
    /** Something changed that the cloud has not been told yet. */
    public boolean dirty = false;

    public ScreenEditScheduler() {
        this.scheduler = AppGlobals.getMainScope();
        this.screenId = "";
    }

    /** Marks the screen state for sending and (re)schedules the edit 10 s later. */
    public final void notifyChanged() {
        this.editing = true;
        scheduleEdit();
    }

    public final void scheduleEdit() {
        if (!editing) {
            return;
        }
        CancellableTask cancellableTask = this.editTask;
        if (cancellableTask != null) {
            cancellableTask.cancel();
        }
        FunctionTask functionTask = new FunctionTask(new ReferenceInvoker(0, this, ScreenEditScheduler.class, "editScreen", "editScreen()V", 0, 28));
        scheduler.postDelayed(functionTask, 10000L);
        this.editTask = functionTask;
    }
}
