/*
 * Client-side ServiceProxy for the media projection module: it turns the module's binder into a
 * callable interface and keeps the package name of the Context it is attached to.
 */
package adb;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;

import ashy.earl.valberen.module.util.MethodCache;
import ipc.OpaqueModule;
import ipc.OpaqueModuleProxy;
import ipc.OpaqueModuleStub;

public final class MediaProjectionModule extends ServiceProxy {
    public static MediaProjectionModule instance;
    public String packageName;
    /**
     * Describes Intent.putExtra with String and IBinder parameters; it is static, so one instance
     * is built and shared.
     */
    public static final MethodCache putExtraCache = new MethodCache<>(Intent.class, "putExtra", String.class, IBinder.class);

    @Override
    public final IInterface createInterface(IBinder binder) {
        int token = OpaqueModuleStub.initToken;
        // A binder from this same process yields its local OpaqueModule, which is used directly;
        // any other binder is wrapped in a proxy so calls go through transactions.
        IInterface iface = binder.queryLocalInterface("ashy.earl.valberen.module.IMeidaProjectionModule");
        if (iface != null && (iface instanceof OpaqueModule)) {
            return (OpaqueModule) iface;
        }
        OpaqueModuleProxy proxy = new OpaqueModuleProxy();
        proxy.remote = binder;
        return proxy;
    }

    @Override
    public final void attachContext(Context context) {
        this.packageName = context.getPackageName();
    }

    public MediaProjectionModule(String moduleName, boolean allowEarly) {
        super(moduleName, allowEarly);
    }
}
