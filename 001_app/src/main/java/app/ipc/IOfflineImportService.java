package app.ipc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * com.dorsazo.server.IOfflineImportService: code 1 setEnabled(boolean). Served by
 * app.core.UsbImportService, called through OfflineImportServiceProxy by app.core.UsbImporter.
 */
public interface IOfflineImportService extends IInterface {
    String DESCRIPTOR = "com.dorsazo.server.IOfflineImportService";

    void setEnabled(boolean enabled) throws RemoteException;
}
