package app.console;

import adb.ActionCallback;
import adb.ServiceProxy;
import adb.ValueListener;
import adb.WifiManagerHolder;
import android.os.Looper;
import android.os.RemoteException;
import app.shell.LogSender;
import kotlin.jvm.functions.Function0;
import ipc.IWifiManagerModule2;
import ipc.WifiManagerModule2Proxy;
import kotlin.Unit;
import wifi.SavedWifiConfig;

/**
 * Runs one wifi operation chosen by mode: 0 removes the saved network, and any other value updates
 * it. Returns Unit.INSTANCE, or null when it failed with no log to report to.
 */
public final class ConnectOrSaveTask implements Function0 {

    public final int mode;

    public final WifiConfigCmdHandler session;

    public final SavedWifiConfig request;

    public final LogSender listener;

    public ConnectOrSaveTask(WifiConfigCmdHandler wifiConfigCmdHandler, SavedWifiConfig savedWifiConfig,
                             LogSender listener, int mode) {
        this.mode = mode;
        this.session = wifiConfigCmdHandler;
        this.request = savedWifiConfig;
        this.listener = listener;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                WifiConfigCmdHandler hub = this.session;
                Object config = request;
                LogSender log = listener;

                Unit unitValue = Unit.INSTANCE;
                try {
                    WifiManagerHolder wifiModule = hub.wifiModule;
                    Object callback = new OperationCallback(log, hub, 1);
                    // A missing holder throws NullPointerException here, and the catch below
                    // treats it as a failure.
                    wifiModule.getClass();
                    // Below service version 155 nothing is sent and no callback fires, yet
                    // INSTANCE is still returned.
                    if (ServiceProxy.isVersionAtLeast(155)) {
                        IWifiManagerModule2 proxy = wifiModule.proxy;
                        if (proxy != null) {
                            try {
                                // The callback is bound to the main looper.
                                ActionCallback actionCallback = new ActionCallback(Looper.getMainLooper(), (ValueListener) callback);
                                ((WifiManagerModule2Proxy) proxy).removeNetwork((SavedWifiConfig) config, actionCallback);
                            } catch (RemoteException e) {
                                // the service went away; report it like any other failure
                                if (log != null) {
                                    log.error("save failed: " + e);
                                } else {
                                    unitValue = null;
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // With no log, the only failure signal the caller gets is the null return.
                    if (log != null) {
                        log.error("save failed: " + e);
                    } else {
                        unitValue = null;
                    }
                }
                return unitValue;
            }
            default: {
                WifiConfigCmdHandler hub = this.session;
                Object config = request;
                LogSender log = listener;

                Unit unitValue = Unit.INSTANCE;
                try {
                    WifiManagerHolder wifiModule = hub.wifiModule;
                    // OperationCallback mode 0 selects the connect messages.
                    Object callback = new OperationCallback(log, hub, 0);
                    wifiModule.getClass();
                    // Same version gate as the remove path: below 155 nothing is sent.
                    if (ServiceProxy.isVersionAtLeast(155)) {
                        IWifiManagerModule2 proxy = wifiModule.proxy;
                        if (proxy != null) {
                            try {
                                ActionCallback actionCallback = new ActionCallback(Looper.getMainLooper(), (ValueListener) callback);
                                ((WifiManagerModule2Proxy) proxy).updateNetwork((SavedWifiConfig) config, actionCallback);
                            } catch (RemoteException e) {
                                // the service went away; report it like any other failure
                                if (log != null) {
                                    log.error("connect failed: " + e);
                                } else {
                                    unitValue = null;
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    if (log != null) {
                        log.error("connect failed: " + e);
                    } else {
                        unitValue = null;
                    }
                }
                return unitValue;
            }
        }
    }
}
