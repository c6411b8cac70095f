/*
 * Abstract Binder base for IMonitorModule that holds only an initToken constant of zero.
 */
package ipc;

import android.os.Binder;

public abstract class MonitorModuleStub extends Binder implements IMonitorModule {
    public static final int initToken = 0;
}
