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
    /** The screen_edit call in flight (ReferenceInvoker kind 28 sends it). */
    public Object pendingCall;
    public boolean scheduled = false;
    public String editType = "state";
    public String editValue = "";
    /** Extra screen_edit fields, e.g. "disk_info". */
    public final HashMap<String, String> extras = new HashMap<>();
    public int flags = 0;
    /** The installed screen apps last found to differ from the server's (PackageReporter fills it). */
    public final HashMap<String, app.data.AppInfo> screenApps = new HashMap<>();
    /** The screen apps wait to be sent with the next screen edit. */
    public boolean pendingUpload = false;
    public boolean changed = false;

    public ScreenEditScheduler() {
        this.scheduler = AppGlobals.getMainScope();
        this.screenId = "";
    }

    /** Marks the screen state for sending and (re)schedules the edit 10 s later. */
    public final void notifyChanged() {
        org.json.JSONArray disks = new org.json.JSONArray();
        for (com.dorsazo.data.DiskInfo d : diskInfos) {
            try {
                disks.put(new org.json.JSONObject().put("path", d.getPath()).put("full_size", d.getFullSize())
                        .put("left_size", d.getLeftSize()).put("full_inode", d.getFullInode()).put("left_inode", d.getLeftInode()));
            } catch (org.json.JSONException ignored) {
                // Only finite numbers and strings are put.
            }
        }
        extras.put("disk_info", disks.toString());
        this.editing = true;
        this.scheduled = true;
        scheduleEdit();
    }

    /** Puts the screen apps into the next screen edit ("app_infos") and schedules it. */
    public final void scheduleSave() {
        org.json.JSONArray apps = new org.json.JSONArray();
        for (app.data.AppInfo info : screenApps.values()) {
            try {
                apps.put(new org.json.JSONObject().put("pkg", info.getPkg()).put("name", info.getName())
                        .put("version", info.getVersion()).put("version_code", info.getVersionCode())
                        .put("type", info.getType()).put("state", info.getState()));
            } catch (org.json.JSONException ignored) {
                // Only strings and ints are put.
            }
        }
        extras.put("app_infos", apps.toString());
        this.editing = true;
        this.scheduled = true;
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
