/*
 * Holds process-wide state: the application Context, a main-thread ServiceLock built from
 * MainDispatcherHolder, and a shared ListenerList that AppReceiver reads on each broadcast.
 * appContext must be assigned before getAppContext is first called.
 */
package app.base;

import android.content.Context;

import app.arrayutil.ServiceLock;
import ashy.earl.common.util.ListenerList;
import checks.Checks;
import app.looper.LoopRuntimeException;

public abstract class AppGlobals {
    public static Context appContext;
    public static final ServiceLock mainDispatcher = new ServiceLock(MainDispatcherHolder.INSTANCE);

    public static final ListenerList eventBus = new ListenerList();

    static {
        new AppReceiver();
    }

    /**
     * Reports the failure through Checks before throwing, so an unset context is both logged and
     * fatal to the caller.
     */
    public static final Context getAppContext() {
        Context localContext = appContext;
        if (localContext == null) {
            LoopRuntimeException exception = new LoopRuntimeException("lateinit property appCxt has not been initialized");
            Checks.report(exception);
            throw exception;
        }
        return localContext;
    }
}
