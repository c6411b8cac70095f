/*
 * Bound service that records itself as a static instance when created and hands out a new server
 * stub on each bind. Start commands are dispatched by action string. The keep-alive action makes
 * the shared ImManager keep itself alive through the service. The permission-check action passes
 * an ignore list to GrantPermissionModule. Any other action, or a missing intent, only falls
 * through to the default start result.
 */
package com.dorsazo.server.app;

import app.core.GrantPermissionModule;
import app.core.DorsazoServerStub;
import app.core.ModuleManager;
import app.im.ImManager;
import app.util6.EmptyLists;
import app.binding.ParcelDecoder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.lang.LazyValue;

import java.util.HashMap;
import java.util.List;

public final class DorsazoServer extends Service {
    /**
     * Set in onCreate and never cleared here, so it stays null until the service has been created
     * once.
     */
    public static DorsazoServer instance;

    @Override
    public final IBinder onBind(Intent intent) {
        // A new stub is made per bind; attachInterface makes a local queryLocalInterface with this
        // descriptor return the stub itself.
        DorsazoServerStub binder = new DorsazoServerStub();
        binder.attachInterface(binder, "com.dorsazo.server.IDorsazoServer");
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        // Reading this static field loads and initializes ModuleManager as part of service
        // creation.
        HashMap modules = ModuleManager.modules;
        if (ParcelDecoder.isEnabled()) {
            ParcelDecoder.i("DorsazoServer", null, "onCreate", null);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                List ignorePermissions;
                // Switching on hashCode picks the case cheaply; the equals check inside each case
                // guards against another string with the same hash.
                switch(action.hashCode()) {
                    case 2043207070:
                        if (action.equals("com.dorsazo.server.im-alive")) {
                            // Reading this static field makes sure ImManager's class is
                            // initialized before the manager instance is fetched.
                            String[] keys = ImManager.keys;
                            ImManager imManager = ParcelDecoder.imManager();
                            if (ParcelDecoder.isEnabled()) {
                                ParcelDecoder.w("im", null, "ImManager~ keepAliveByService...", null);
                            }
                            imManager.keepAliveByService();
                        }
                        break;
                    case -624453553:
                        if (action.equals("action_check_permission")) {
                            ignorePermissions = intent.getStringArrayListExtra("ignore_permissions");
                            // A missing extra becomes an empty list, so the check always gets a
                            // non-null list.
                            if (ignorePermissions == null) {
                                ignorePermissions = EmptyLists.EMPTY;
                            }
                            // The check runs on the module's queue with the caller's ignore list.
                            GrantPermissionModule.Companion.getInstance().checkPermission2(ignorePermissions);
                        }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
