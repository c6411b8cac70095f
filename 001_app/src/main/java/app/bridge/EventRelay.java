package app.bridge;

import android.util.Log;

import app.core.ValbeRenService;
import app.netcore.NetCore;
import app.netcore2.NtpManager;
import app.pkg2.EventListener;
import app.pkg3.PackageReporter;
import app.pkg3.PkgManager;
import app.screen2.ScreenClient;
import app.shell.ShellDomain;

import adb.ControlModule;
import adb.ServiceProxy;

/**
 * Routes one event to a target whose type depends on kind: 0 PackageReporter, 1 NetCore, 2
 * ScreenClient, 3 ValbeRenService, 4 NtpManager, 5 PkgManager, any other ShellDomain.
 */
public final class EventRelay implements EventListener {
    public final int kind;
    public final Object target;

    public EventRelay(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChanged(int event) {
        // Kinds 0 to 2 refresh on every event and ignore its value; kinds 3 to 5 act only on event
        // 3; other kinds pass the event on.
        switch (kind) {
            case 0:
                ((PackageReporter) target).refresh("server-pkg-changed");
                return;
            case 1:
                ((NetCore) target).updateImpl("server-pkg-changed");
                return;
            case 2:
                ((ScreenClient) target).updateImpl("server-pkg-changed");
                return;
            case 3:
                boolean onEvent;
                if (event == 3) {
                    ControlModule instance2 = ControlModule.getInstance();
                    onEvent = false;
                    // The listener is set only when the version check passes, and syncListener
                    // runs only once a service is held; otherwise false is logged.
                    if (ServiceProxy.isVersionAtLeast(139)) {
                        instance2.listener = (ValbeRenService) target;
                        if (instance2.binder != null) {
                            onEvent = instance2.syncListener();
                        }
                    }
                    Log.d("TAG", "init() called: " + onEvent);
                }

                return;
            case 4:
                NtpManager ntpManager;
                if (event == 3) {
                    ntpManager = (NtpManager) target;
                    // Network time is applied before the time zone.
                    ntpManager.applyNtpTime();
                    ntpManager.applyTimeZone();
                }
                return;
            case 5:
                PkgManager ntpManager2;
                if (event == 3) {
                    ntpManager2 = (PkgManager) target;
                    // The input method refresh runs before permissions are granted.
                    PkgManager.refreshInputMethod(null);
                    ntpManager2.grantRuntimePermissions();
                }

                return;
            default:
                ((ShellDomain) target).switchConsole(event);
        }
    }
}
