package app.core;

import java.io.File;

import app.binding.ParcelDecoder;
import app.job.FunctionTask;
import app.job.MessageLoop;
import app.recovery.MethodRef;
import app.runtime.AppGlobals;
import app.runtime.BaseModule;

/**
 * Singleton module that deletes the WebView BrowserMetrics directory and runs the cleanup again
 * every 10 minutes.
 */
public final class WebViewCleaner extends BaseModule {
    public static final WebViewCleaner INSTANCE = new WebViewCleaner();

    @Override
    public void init() {
        MessageLoop scope = AppGlobals.getApiScope();
        MethodRef method = new MethodRef(0, this, WebViewCleaner.class, "clearup", "clearup()V", 0, 19);
        FunctionTask task = new FunctionTask(method);
        scope.post(task);
    }

    /** One cleanup run (MethodRef cases 18/19): schedules the next and deletes the metrics. */
    public final void clearup() {
        scheduleCleanup(this);
    }

    public static final void scheduleCleanup(WebViewCleaner cleaner) {
        MessageLoop scope = AppGlobals.getApiScope();
        // The next run (600000 ms = 10 minutes) is posted before deleting, so it is queued even if
        // the deletion throws.
        MethodRef method = new MethodRef(0, cleaner, WebViewCleaner.class, "clearup", "clearup()V", 0, 18);
        FunctionTask task = new FunctionTask(method);
        scope.postDelayed(task, 600000L);
        // The path is resolved from the parent of filesDir, which is the app's data directory, not
        // inside files/.
        File webView = new File(AppGlobals.getAppContext().getFilesDir().getParent(),
                "app_webview/BrowserMetrics");
        if (!webView.exists()) {
            return;
        }
        deleteRecursively(webView);
    }

    /**
     * Best effort only: failed deletes are logged and never stop the walk or get reported to the
     * caller.
     */
    public static void deleteRecursively(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null if the path is not a directory or cannot be read; then the
        // directory itself is also left in place.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteRecursively(file);
            } else if (file.isFile()) {
                boolean ok = file.delete();
                String message = "Delete[succeed:" + ok + "]: " + file;
                if (ParcelDecoder.isLoggable()) {
                    ParcelDecoder.logWarning("WebViewCleaner", null, message, null);
                }
            }
        }
        // This fails if anything was left inside, including entries that are neither a file nor a
        // directory.
        boolean dirOk = dir.delete();
        String message = "Delete dir[succeed:" + dirOk + "]: " + dir;
        if (ParcelDecoder.isLoggable()) {
            ParcelDecoder.logWarning("WebViewCleaner", null, message, null);
        }
    }
}
