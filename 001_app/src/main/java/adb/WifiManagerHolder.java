package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ipc.IWifiManagerModule2;
import ipc.WifiManagerModule2Proxy;

import valberen.ipc.IValbeRenService;

import wifi.CurrentWifiInfo;
import wifi.SavedWifiConfig;

import java.util.ArrayList;

/**
 * Client for the "wifi" module of the shell service (descriptor
 * "ashy.earl.valberen.module.IWifiManagerModule2"): saved networks, the current connection and the
 * connect, save and forget actions (version 155 and later). proxy is the module's interface, null
 * while there is no connection.
 */
public final class WifiManagerHolder extends ServiceProxy {

    public static volatile WifiManagerHolder instance;

    public IWifiManagerModule2 proxy;

    public WifiManagerHolder() {
        super("wifi", true);
    }

    public static WifiManagerHolder getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (WifiManagerHolder.class) {
            if (instance == null) {
                instance = new WifiManagerHolder();
            }
            return instance;
        }
    }

    @Override
    public IInterface createInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface("ashy.earl.valberen.module.IWifiManagerModule2");
        if (local instanceof IWifiManagerModule2) {
            return local;
        }
        WifiManagerModule2Proxy module = new WifiManagerModule2Proxy();
        module.remote = binder;
        return module;
    }

    @Override
    public void onConnectionChanged(IValbeRenService service) {
        proxy = (IWifiManagerModule2) binder;
    }

    /**
     * The networks saved in the system; empty without a connection or when the call fails.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<SavedWifiConfig> getConfiguredNetworks() {
        IWifiManagerModule2 module = proxy;
        if (module != null && isVersionAtLeast(155)) {
            try {
                ArrayList<SavedWifiConfig> list = ((WifiManagerModule2Proxy) module).getSavedNetworks();
                if (list != null) {
                    return list;
                }
            } catch (RemoteException ignored) {
            }
        }
        return new ArrayList<>();
    }

    /**
     * The current connection; null without a connection or when the call fails.
     */
    public CurrentWifiInfo getConnectionInfo() {
        IWifiManagerModule2 module = proxy;
        if (module == null || !isVersionAtLeast(155)) {
            return null;
        }
        try {
            return ((WifiManagerModule2Proxy) module).getWifiStatus();
        } catch (RemoteException ignored) {
            return null;
        }
    }
}
