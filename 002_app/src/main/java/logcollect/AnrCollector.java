package logcollect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import task.FileInfo;

/**
 * The recovery app's globals: its context and its loops (the main loop and one worker). start runs
 * from RecoveryApp.onCreate; init lets a component that starts first set the context.
 */
public final class AnrCollector {
    private static volatile Context context;
    private static volatile FileInfo worker;

    private AnrCollector() {
    }

    /** The application's own start: its context replaces any set before. */
    public static synchronized void start(Context app) {
        context = app.getApplicationContext() != null ? app.getApplicationContext() : app;
    }

    /** Only the first context counts. */
    public static synchronized void init(Context c) {
        if (context == null) {
            context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        }
    }

    public static Context getContext() {
        return context;
    }

    /** The main thread's loop. */
    public static FileInfo getInstance() {
        return FileInfo.forLooper(Looper.getMainLooper());
    }

    public static FileInfo mainHandler() {
        return getInstance();
    }

    public static FileInfo getHandler() {
        return getInstance();
    }

    public static synchronized FileInfo workerHandler() {
        if (worker == null) {
            worker = FileInfo.create("worker");
        }
        return worker;
    }

    /** Binds and idle checks run on the worker, so a main-thread caller can wait for them. */
    public static FileInfo getTaskScheduler() {
        return workerHandler();
    }

    /** The active network, or null when there is none. */
    public static Network currentNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetwork();
    }
}
