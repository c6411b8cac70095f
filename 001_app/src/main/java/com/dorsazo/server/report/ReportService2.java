package com.dorsazo.server.report;

import android.content.Context;
import android.os.IBinder;

import app.core.ModuleStub;
import app.core.ServiceBinderProvider;
import app.core.UidPackageCache;

public final class ReportService2 extends ServiceBinderProvider {
    public final ModuleStub binder;
    public final UidPackageCache helper;
    public final ReportManager reportManager;

    /**
     * The binder is created last, after reportManager and helper are already assigned.
     */
    public ReportService2() {
        this.reportManager = ReportManager.Companion.get();
        this.helper = (UidPackageCache) UidPackageCache.Companion.getSharedConfig().getValue();
        this.binder = new ModuleStub(this);
    }

    /**
     * Keeps nothing from the context; all setup happens in the constructor.
     */
    @Override
    public final void attachContext(Context context) {
    }

    /**
     * Always returns the single binder created at construction.
     */
    @Override
    public final IBinder getBinder() {
        return this.binder;
    }
}
