/*
 * Each bind creates a new ServiceStub and attaches it under the open-bridge descriptor, so a local
 * lookup by that name returns the stub itself.
 */
package com.dorsazo.server;

import app.ipc.ServiceStub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class OpenService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        ServiceStub binder = new ServiceStub(0);
        binder.attachInterface(binder, "com.dorsazo.open_bridge.IApi");
        return binder;
    }
}
