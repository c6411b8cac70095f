package app.pkg3;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import app.core.ModuleStub;
import app.core.ServiceBinderProvider;
import app.ext.StringExt;
import app.job.FunctionTask;
import app.job.MessageLoop;
import app.runtime.AppGlobals;
import monitor.SystemApiImpl;

public final class DeviceService extends ServiceBinderProvider {
    public final PkgManager pkgManager;
    public final PackageManager packageManager;
    public final EnvSwitchManager envSwitchManager;
    public final RemoteCallbackList callbacks;
    public final ModuleStub binder;
    public final CallbackBroadcaster broadcaster;
    public final ServiceHolder holder;

    public DeviceService() {
        // Reading the field initialises PkgManager's static state.
        String[] names = PkgManager.NAMES;
        pkgManager = SystemApiImpl.getHolderValue();
        packageManager = AppGlobals.getAppContext().getPackageManager();
        envSwitchManager = EnvSwitchManager.Companion.getInstance();
        callbacks = new RemoteCallbackList();
        // binder, broadcaster and holder receive this during construction. They must not rely on
        // fields assigned after them.
        binder = new ModuleStub(this);
        broadcaster = new CallbackBroadcaster(0, this);
        holder = new ServiceHolder(this);
        envSwitchManager.listeners.add(new EnvStatusListener(this));
    }

    /** The package module this service fronts. */
    public final PkgManager getAuthenticator() {
        return pkgManager;
    }

    public final PackageManager getPackages() {
        return packageManager;
    }

    @Override // app.core.ServiceBinderProvider
    public final void attachContext(Context context) {
        // The work is posted to the main loop rather than run inline. The context argument is not
        // used.
        MessageLoop mainScope = AppGlobals.getMainScope();
        StringExt stringExt = new StringExt(2, this);
        mainScope.post(new FunctionTask(stringExt));
    }

    @Override // app.core.ServiceBinderProvider
    public final IBinder getBinder() {
        // Always returns the same ModuleStub created in the constructor.
        return this.binder;
    }
}
