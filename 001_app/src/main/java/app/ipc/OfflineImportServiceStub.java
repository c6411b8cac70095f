/*
 * Abstract binder base for the import service; subclasses supply the behaviour.
 */
package app.ipc;

import android.os.Binder;

public abstract class OfflineImportServiceStub extends Binder implements IOfflineImportService {
    public static final int MODE_DEFAULT = 0;
}
