/*
 * Bound service that gives every client the same ModuleStub built over this service. The report
 * manager and the shared uid-package cache are fetched once, when the service object is
 * constructed.
 */
package com.dorsazo.report;

import app.core.UidPackageCache;
import app.core.ModuleStub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorsazo.server.report.ReportManager;

public final class ReportService extends Service {
    public final ReportManager reportManager = ReportManager.Companion.get();
    public final UidPackageCache reportCache = (UidPackageCache) UidPackageCache.Companion.getSharedConfig().getValue();
    /**
     * Created once per service instance, so every bind returns this same binder.
     */
    public final ModuleStub binder = new ModuleStub(this);

    @Override
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }
}
