/*
 * Bound service that exposes RecoveryManager to clients through a RecoveryStub binder and receives
 * server liveness signals through start intents. The binder's three methods delegate to the
 * manager: collectFile and packRecord turn any Throwable into null, while listFiles lets
 * exceptions propagate. onStartCommand forwards the server pid and keep-alive gap from
 * "server_working" and "server_startup" intents to onServerAlive.
 */
package com.dorsazo.server_recovery;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.app.Service;
import android.content.Intent;

import com.dorsazo.recovery.RecoveryRecord;

import java.util.List;

import app.recovery2.CollectFile;
import app.recovery2.RecoveryInterface;
import app.recovery2.RecoveryManager;

public final class RecoveryService extends Service {
    private static final RecoveryServiceCompanion Companion = new RecoveryServiceCompanion((DefaultConstructorMarker)null);
    /**
     * Taken from the same accessor that RecoveryApp.onCreate uses to start the manager.
     */
    private final RecoveryManager manager = RecoveryManager.Companion.getInstance();
    private final RecoveryInterface.RecoveryStub binder = new RecoveryInterface.RecoveryStub() {
        @Override
        public CollectFile collectFile() {
            try {
                return RecoveryService.getManager(RecoveryService.this).getLogFile();
            } catch (Throwable error) {
                return null;
            }
        }

        @Override
        public CollectFile packRecord(RecoveryRecord record) {
            // A null record returns null without calling the manager.
            if (record == null) {
               return null;
            } else {
                try {
                    return RecoveryService.getManager(RecoveryService.this).getRecordFile(record);
                } catch (Throwable error) {
                    return null;
                }
            }
        }

        @Override
        public List listFiles() {
            return RecoveryService.getManager(RecoveryService.this).getRecords();
        }
    };

    /**
     * Static accessor that the anonymous binder uses to reach the private field.
     */
    public static final RecoveryManager getManager(RecoveryService $this) {
        return $this.manager;
    }

    @Override
    public RecoveryInterface.RecoveryStub onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                String _action = action;
                // A missing pid extra reads as 0, and a missing gap reads as 60000.
                int serverPid = intent.getIntExtra("server_pid", 0);
                if (Intrinsics.areEqual(_action, "server_working") || Intrinsics.areEqual(_action, "server_startup")) {
                    this.manager.onServerAlive(serverPid, intent.getLongExtra("keep_alive_gap", 60000L));
                }

                // Any non-null action, including ones not handled above, returns the superclass
                // result. Only a null intent or a null action returns START_STICKY directly.
                return super.onStartCommand(intent, flags, startId);
            }
        }

        return Service.START_STICKY;
    }

    private static final class RecoveryServiceCompanion {
        private RecoveryServiceCompanion() {
        }

        public RecoveryServiceCompanion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
