/*
 * Bound service for the IM channel. The constructor fetches the shared ImManager and creates the
 * callback list, the binder and the status listener, the last two taking this service. onCreate
 * then registers the listener with the manager. Every bind returns the same binder made in the
 * constructor.
 */
package com.dorsazo.server.im;

import app.im.ImManager;
import app.im.ImServiceStub;
import app.im.ImStatusListener;
import app.binding.ParcelDecoder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;

public final class ImService extends Service {
    public final RemoteCallbackList callbackList;
    public final ImManager imManager;
    public final ImServiceStub imBinder;
    public final ImStatusListener imListener;
    public static final int defaultFlags = 0;

    @Override
    public final IBinder onBind(Intent intent) {
        return this.imBinder;
    }

    public ImService() {
        // Reading this static field initializes ImManager's class before ParcelDecoder.imManager()
        // is called.
        String[] keys = ImManager.keys;
        this.imManager = ParcelDecoder.imManager();
        this.callbackList = new RemoteCallbackList();
        this.imBinder = new ImServiceStub(this);
        this.imListener = new ImStatusListener(this);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Registration waits for onCreate, so the manager only calls a listener whose service has
        // been created.
        this.imManager.addStateListener(this.imListener);
    }

}
