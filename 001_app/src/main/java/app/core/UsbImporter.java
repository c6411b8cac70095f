package app.core;

import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;

import app.bridge.CallbackBridge;
import app.ipc.IOfflineImportService;
import app.ipc.OfflineImportServiceProxy;
import app.ipc.SystemEventReceiver;
import app.job.CancellableTask;
import app.job.ResultTask;
import app.job.FunctionTask;
import app.job.MessageLoop;
import app.recovery.MethodRef;
import app.runtime.AppGlobals;
import app.runtime.BaseModule;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.Environment;

/**
 * Singleton module that watches media mount events, scans for a USB import source, and binds the
 * import service.
 */
public final class UsbImporter extends BaseModule {
    public static final UsbImporter INSTANCE = new UsbImporter();

    public final SystemEventReceiver mediaReceiver = new SystemEventReceiver(1, this);
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            OfflineImportServiceProxy proxy = new OfflineImportServiceProxy();
            proxy.binder = binder;
            importService = proxy;
            // The bind was asked for by an enable, so the service is enabled once it is there.
            bindImportService(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            importService = null;
        }
    };
    public NamedTask importTask;
    public IOfflineImportService importService;
    public File importFile;
    public CancellableTask listTask;

    public final void scanUsb() {
        // An earlier scan still in flight is cancelled, so only the latest scan reaches
        // importFileChanged.
        CancellableTask existing = this.listTask;
        if (existing != null) {
            existing.cancel();
        }
        MessageLoop scope = AppGlobals.getApiScope();
        MethodRef method = new MethodRef(0, this, UsbImporter.class, "checkUsb", "checkUsb()Ljava/io/File;", 0, 10);
        FunctionTask task = new FunctionTask(method);
        CallbackBridge cb = new CallbackBridge(2, this, UsbImporter.class,
                "importFileChanged", "importFileChanged(Ljava/io/File;Ljava/lang/Throwable;)V", 0, 11);
        ResultTask chained = task.then(cb);
        scope.post(chained);
        // The chained task is stored so that the next scan can cancel it.
        this.listTask = chained;
    }

    public final void bindImportService(boolean enabled) {
        ServiceConnection holder = this.serviceConnection;
        if (enabled) {
            IOfflineImportService service = this.importService;
            // With no service yet, this only binds (flag 1 is Context.BIND_AUTO_CREATE) and
            // returns without enabling anything.
            if (service == null) {
                Intent intent = new Intent(AppGlobals.getAppContext(), UsbImportService.class);
                AppGlobals.getAppContext().bindService(intent, holder, 1);
                return;
            }
            // Errors from the remote call, including a failed cast, are ignored.
            try {
                ((OfflineImportServiceProxy) service).setEnabled(true);
            } catch (Throwable ignored) {}
        } else {
            IOfflineImportService service = this.importService;
            if (service != null) {
                try {
                    ((OfflineImportServiceProxy) service).setEnabled(false);
                } catch (Throwable ignored) {}
                // The reference is cleared after unbinding, so the next enable binds again.
                AppGlobals.getAppContext().unbindService(holder);
                this.importService = null;
            }
        }
    }

    /** Turns the import service on while an import source is present (CallbackBridge kind 11). */
    public final void setImporting(boolean importing) {
        bindImportService(importing);
    }

    /**
     * The root of the first mounted removable volume (a USB disk), or null when there is none.
     * Runs on the api scope (MethodRef case 10).
     */
    public final File checkUsb() {
        StorageManager sm = (StorageManager) AppGlobals.getAppContext().getSystemService("storage");
        if (sm == null) {
            return null;
        }
        for (StorageVolume volume : sm.getStorageVolumes()) {
            if (!volume.isRemovable() || !Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                continue;
            }
            File dir = volume.getDirectory();
            if (dir != null && dir.isDirectory()) {
                return dir;
            }
        }
        return null;
    }

    @Override
    public void init() {
        IntentFilter filter = new IntentFilter("android.intent.action.MEDIA_MOUNTED");
        filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        filter.addAction("android.intent.action.MEDIA_EJECT");
        filter.addAction("android.intent.action.MEDIA_REMOVED");
        filter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
        // Media broadcasts carry a file: URI, and a filter without this scheme would not match
        // them.
        filter.addDataScheme("file");
        AppGlobals.getAppContext().registerReceiver(this.mediaReceiver, filter);
        // The first scan covers media that was mounted before the receiver was registered.
        scanUsb();
    }
}
