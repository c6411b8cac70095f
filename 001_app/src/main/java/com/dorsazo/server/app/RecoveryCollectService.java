/*
 * Bound service that returns a single recovery-collect ServiceStub, made in its constructor, for
 * every bind. Two LogFileFilter objects, built with arguments 0 and 1, are created once when the
 * class loads and are shared by all instances.
 */
package com.dorsazo.server.app;

import app.core.LogFileFilter;
import app.ipc.ServiceStub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class RecoveryCollectService extends Service {
    public final ServiceStub recoveryBinder;
    public static final LogFileFilter collectorPrimary = new LogFileFilter(0);
    public static final LogFileFilter collectorSecondary = new LogFileFilter(1);

    @Override
    public final IBinder onBind(Intent intent) {
        return this.recoveryBinder;
    }

    /**
     * The binder is built and attached to the recovery descriptor once per service object, so
     * repeated binds share it.
     */
    public RecoveryCollectService() {
        ServiceStub binder = new ServiceStub(1);
        binder.attachInterface(binder, "com.dorsazo.recovery.IRecoveryCollect");
        this.recoveryBinder = binder;
    }
}
