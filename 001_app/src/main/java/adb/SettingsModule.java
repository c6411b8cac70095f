/*
 * Thin client for the remote settings module: a lazily created shared instance, a createInterface
 * that picks a local interface or a SettingsModuleProxy, and three calls that write, delete and
 * read a setting. Each call needs a bound binder. When the binder is null or the call throws
 * RemoteException, putSetting returns false, getSetting returns null and deleteSetting does
 * nothing.
 */
package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ipc.SettingsModuleInterface;
import ipc.SettingsModuleProxy;

public final class SettingsModule extends ServiceProxy {

    public static volatile SettingsModule instance = null;

    public SettingsModule(String name, boolean autoBind) {
        super(name, autoBind);
    }

    public static SettingsModule getInstance() {
        // Double-checked locking on the volatile instance, as in the other module singletons.
        if (instance != null) {
            return instance;
        }

        synchronized (SettingsModule.class) {
            if (instance == null) {
                instance = new SettingsModule("settings", true);
            }
        }
        return instance;
    }

    @Override
    public final IInterface createInterface(IBinder obj) {
        IInterface inst = obj.queryLocalInterface("ashy.earl.valberen.module.ISettingsModule");
        if (inst instanceof SettingsModuleInterface) {
            return (SettingsModuleInterface) inst;
        }
        SettingsModuleProxy proxy = new SettingsModuleProxy();
        proxy.remote = obj;
        return proxy;
    }

    public final boolean putSetting(int type, String key, String val) {
        SettingsModuleInterface b = (SettingsModuleInterface) binder;
        if (b != null) {
            try {
                // type and key are passed on unchanged, and the result is whatever the remote
                // setSetting reports.
                return ((SettingsModuleProxy) b).setSetting(type, key, val);
            } catch (RemoteException ignored) {
            }
        }
        return false;
    }

    public final void deleteSetting(String key) {
        SettingsModuleInterface b = (SettingsModuleInterface) binder;
        if (b != null) {
            try {
                ((SettingsModuleProxy) b).deleteSetting(key);
            } catch (RemoteException ignored) {
            }
        }
    }

    public final String getSetting(int type, String key) {
        SettingsModuleInterface b = (SettingsModuleInterface) binder;
        if (b != null) {
            try {
                // A null result can mean unbound, a failed call or a null from the remote side,
                // and callers cannot tell these apart.
                return ((SettingsModuleProxy) b).getSettingString(type, key);
            } catch (RemoteException ignored) {
            }
        }
        return null;
    }
}
