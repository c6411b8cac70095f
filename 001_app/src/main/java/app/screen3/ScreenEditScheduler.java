package app.screen3;

import app.job.CancellableTask;
import app.job.FunctionTask;
import app.job.MessageLoop;
import app.json2.Supplier;
import app.lazy.LazyValue;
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
    public static final LazyValue lazySupplier = new LazyValue(new Supplier(8));

    public ScreenEditScheduler() {
        this.scheduler = AppGlobals.getMainScope();
        this.screenId = "";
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
