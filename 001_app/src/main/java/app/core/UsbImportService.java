package app.core;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;

import app.binding.ParcelDecoder;
import app.ipc.IOfflineImportService;
import app.ipc.OfflineImportServiceStub;

/**
 * The concrete ImportService for the USB offline import: UsbImporter binds it while an import
 * source (a mounted removable volume) is present and switches it on and off through
 * IOfflineImportService.setEnabled. While enabled, the import source is announced to the other
 * apps with the broadcast ACTION_IMPORT (extra "path"); disabling announces ACTION_IMPORT_DONE.
 */
public class UsbImportService extends ImportService {
    public static final String ACTION_IMPORT = "com.dorsazo.server.action.OFFLINE_IMPORT";
    public static final String ACTION_IMPORT_DONE = "com.dorsazo.server.action.OFFLINE_IMPORT_DONE";
    public boolean enabled = false;

    public final OfflineImportServiceStub binder = new OfflineImportServiceStub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void setEnabled(boolean on) {
            UsbImportService.this.setImportEnabled(on);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(IOfflineImportService.DESCRIPTOR);
                return true;
            }
            if (code == FIRST_CALL_TRANSACTION) {
                data.enforceInterface(IOfflineImportService.DESCRIPTOR);
                setEnabled(data.readInt() != 0);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public final synchronized void setImportEnabled(boolean on) {
        if (enabled == on) {
            return;
        }
        enabled = on;
        File source = UsbImporter.INSTANCE.importFile;
        ParcelDecoder.logInfo("UsbImport", "import " + (on ? "enabled: " + source : "disabled"));
        Intent intent = new Intent(on ? ACTION_IMPORT : ACTION_IMPORT_DONE);
        if (on && source != null) {
            intent.putExtra("path", source.getAbsolutePath());
        }
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        setImportEnabled(false);
        super.onDestroy();
    }
}
