/*
 * Bound service that, on creation, turns on WebView content debugging and whole-document drawing
 * for the process and schedules a call to its die method five seconds later. The die call runs on
 * the app's main message loop through a FunctionTask. Each scheduleDie call cancels the pending
 * task before posting a new one, so only the latest delay counts. Every bind returns one
 * ModuleStub made for this service.
 */
package com.dorsazo.server.netcore;

import app.core.ModuleStub;
import app.job.CancellableTask;
import app.job.FunctionTask;
import app.job.MessageLoop;
import app.downloader.tasks.TaskInvoker;
import app.runtime.AppGlobals;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.webkit.WebView;

import com.dorsazo.data.ZoneInfo;

public final class TimezoneService extends Service {
    public final ModuleStub binder = new ModuleStub(this);
    /**
     * The pending die task, kept so a later scheduleDie can cancel it.
     */
    public FunctionTask scheduledTask;
    public ZoneInfo zoneInfo;
    public static final int defaultFlags = 0;

    /**
     * For example, scheduleDie(5000) at 0 ms followed by scheduleDie(5000) at 3000 ms makes die
     * run at about 8000 ms, not at 5000.
     */
    public final void scheduleDie(long delay) {
        CancellableTask previousTask = this.scheduledTask;
        if (previousTask != null) {
            previousTask.cancel();
        }

        MessageLoop mainLoop = AppGlobals.getMainLoop();
        // Targets this instance's die method, which takes no arguments and returns void, so the
        // posted task calls die() on this service.
        TaskInvoker dieInvoker = new TaskInvoker(0, this, TimezoneService.class, "die", "die()V", 0, 26);

        FunctionTask dieTask = new FunctionTask(dieInvoker);

        mainLoop.postDelayed(dieTask, delay);
        this.scheduledTask = dieTask;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Both are static WebView settings for the whole process; Android requires
        // enableSlowWholeDocumentDraw before any WebView is created in it.
        WebView.setWebContentsDebuggingEnabled(true);
        WebView.enableSlowWholeDocumentDraw();
        this.scheduleDie(5000L);
    }
}
