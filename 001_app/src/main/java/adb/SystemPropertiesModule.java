/*
 * Sets Android system properties through the remote system-properties module. getInstance creates
 * and registers the shared instance. setProperty checks length limits before forwarding the call.
 * setPropertyIfChanged reads the current value locally through SystemProperties and calls
 * setProperty only when the value differs.
 */
package adb;

import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.SystemProperties;

import ipc.SystemPropertiesModuleInterface;
import ipc.SystemPropertiesModuleProxy;

import java.util.ArrayList;

public final class SystemPropertiesModule extends ServiceProxy {

    public static volatile SystemPropertiesModule instance;

    static {
        new ArrayList<>();
    }

    public SystemPropertiesModule(String name, boolean autoBind) {
        super(name, autoBind);
    }

    public static SystemPropertiesModule getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (SystemPropertiesModule.class) {
            if (instance == null) {
                // The module is registered before being published as instance, so no caller can see an
                // unregistered instance.
                SystemPropertiesModule module = new SystemPropertiesModule("system-properties", false);
                ValbeRenClient.getInstance().registerModule(module);
                instance = module;
            }
        }
        return instance;
    }

    @Override
    public final IInterface createInterface(IBinder obj) {
        IInterface i = obj.queryLocalInterface("ashy.earl.valberen.module.ISystemPropertiesModule");
        if (i instanceof SystemPropertiesModuleInterface) {
            return (SystemPropertiesModuleInterface) i;
        }
        SystemPropertiesModuleProxy proxy = new SystemPropertiesModuleProxy();
        proxy.remote = obj;
        return proxy;
    }

    public final boolean setProperty(String key, String val) {
        // Keys are limited to 31 chars before API 26, values always to 91 chars
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && key.length() > 31) {
            // On API 25, for example, a 32-character key throws here before any remote call is
            // made. A null val skips the value check.
            throw new IllegalArgumentException("key.length > 31");
        }
        if (val != null && val.length() > 91) {
            throw new IllegalArgumentException("val.length > 91");
        }
        // Returns false when unbound or when the remote call throws RemoteException; otherwise it
        // returns the remote result.
        SystemPropertiesModuleInterface b = (SystemPropertiesModuleInterface) binder;
        if (b != null) {
            try {
                return ((SystemPropertiesModuleProxy) b).setProperty(key, val);
            } catch (RemoteException ignored) {
            }
        }
        return false;
    }

    public final void setPropertyIfChanged(String key, String val) {
        String old = SystemProperties.get(key, null);
        // The same reference, including both null, counts as unchanged, and a null old value with
        // a non-null val counts as changed. Otherwise equals decides, so an old "1" with a null
        // val counts as changed.
        boolean changed = old == val ? false : old == null ? true : !old.equals(val);
        if (changed) {
            // The boolean from setProperty is dropped, and its length checks can still throw from
            // here.
            setProperty(key, val);
        }
    }
}
