package app.core;

import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;

import app.bridge.CallbackBridge;
import app.ipc.IOfflineImportService;
import app.ipc.OfflineImportServiceProxy;
import app.ipc.SystemEventReceiver;
import app.job.CancellableTask;
import app.job.ChainedTask;
import app.job.FunctionTask;
import app.job.MessageLoop;
import app.recovery.MethodRef;
import app.runtime.AppGlobals;
import app.runtime.BaseModule;
import util.ServiceConnectionHolder;

/**
 * Singleton module that watches media mount events, scans for a USB import source, and binds the
 * import service.
 */
public final class UsbImporter extends BaseModule {
    public static final UsbImporter INSTANCE = new UsbImporter();

    public final SystemEventReceiver mediaReceiver = new SystemEventReceiver(1, this);
    public final ServiceConnectionHolder serviceConnection = new ServiceConnectionHolder(2, this);
    public NamedTask importTask;
    public IOfflineImportService importService;
    public File usbDir;
    public CancellableTask scanTask;

    public final void scanUsb() {
        // An earlier scan still in flight is cancelled, so only the latest scan reaches
        // importFileChanged.
        CancellableTask existing = this.scanTask;
        if (existing != null) {
            existing.cancel();
        }
        MessageLoop scope = AppGlobals.getApiScope();
        MethodRef method = new MethodRef(0, this, UsbImporter.class, "checkUsb", "checkUsb()Ljava/io/File;", 0, 10);
        FunctionTask task = new FunctionTask(method);
        CallbackBridge cb = new CallbackBridge(2, this, UsbImporter.class,
                "importFileChanged", "importFileChanged(Ljava/io/File;Ljava/lang/Throwable;)V", 0, 11);
        ChainedTask chained = task.then(cb);
        scope.post(chained);
        // The chained task is stored so that the next scan can cancel it.
        this.scanTask = chained;
    }

    public final void bindImportService(boolean enabled) {
        ServiceConnectionHolder holder = this.serviceConnection;
        if (enabled) {
            IOfflineImportService service = this.importService;
            // With no service yet, this only binds (flag 1 is Context.BIND_AUTO_CREATE) and
            // returns without enabling anything.
            if (service == null) {
                Intent intent = new Intent(AppGlobals.getAppContext(), ImportService.class);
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
