package app.core;

import android.os.SystemClock;

import adb.ValbeRenClient;
import app.binding.ParcelDecoder;
import app.bridge.CallbackBridge;
import app.job.CancellableTask;
import app.job.FunctionTask;
import app.job.MessageLoop;
import app.pkg2.AppUtils;
import app.pkg2.ServiceConnector;
import app.recovery.MethodRef;
import app.runtime.AppGlobals;
import app.runtime.BaseModule;
import app.util.StringFormat;

/**
 * Singleton module that holds further startup until the shell service reports at least the
 * expected version, or until rechecking stops being allowed.
 */
public final class ShellVersionWaiter extends BaseModule {
    public static final ShellVersionWaiter INSTANCE = new ShellVersionWaiter();

    public final AssetsShellListener shellListener = new AssetsShellListener(this);
    public CancellableTask timeoutTask;
    public long waitStartTime;
    public int targetVersion;

    @Override
    public void init() {
        // The pending action is set before the version query is posted, so it is in place by the
        // time the query runs.
        ValbeRenClient client = ValbeRenClient.getInstance();
        AppUtils.assertMainThread();
        client.installCallback = new BackgroundTask(9, client);
        MessageLoop scope = AppGlobals.getApiScope();
        MethodRef method = new MethodRef(0, this, ShellVersionWaiter.class,
                "getAssetsShellVersion", "getAssetsShellVersion()I", 0, 16);
        FunctionTask task = new FunctionTask(method);
        // The callback receives either the version or the Throwable from getAssetsShellVersion.
        CallbackBridge cb = new CallbackBridge(2, this, ShellVersionWaiter.class,
                "didGotAssetsShellVersion", "didGotAssetsShellVersion(Ljava/lang/Integer;Ljava/lang/Throwable;)V", 0, 19);
        scope.post(task.then(cb));
    }

    /**
     * The version of the shell module bundled in the assets: the highest N of "module_N.apk", 0
     * when there is none (api scope, MethodRef case 16).
     */
    public final int getAssetsShellVersion() throws java.io.IOException {
        String[] names = AppGlobals.getAppContext().getAssets().list("");
        int best = 0;
        if (names != null) {
            for (String name : names) {
                if (name.startsWith("module_") && name.endsWith(".apk")) {
                    try {
                        best = Math.max(best, Integer.parseInt(name.substring(7, name.length() - 4)));
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
        }
        return best;
    }

    @Override
    public void markInited() {
        // The warning logs the service version that was current when waiting ended, which may
        // still be below the expected one.
        super.markInited();
        ValbeRenClient client = ValbeRenClient.getInstance();
        int serviceVersion = client.getServiceVersion();
        String message = StringFormat.concat(serviceVersion, "markInited with version: ");
        if (ParcelDecoder.isLoggable()) {
            ParcelDecoder.logWarning("WaitValbeRen", null, message, null);
        }
    }

    // Keeps waiting while the shell reports an older version and the last check is less than 5s old.
    public static final void recheckVersion(ShellVersionWaiter waiter, String reason) {
        // Once waiting ends, the pending task is cancelled and the listener is removed, so later
        // state changes cannot call this again through it.
        ValbeRenClient client = ValbeRenClient.getInstance();
        int serviceVersion = client.getServiceVersion();
        long now = SystemClock.uptimeMillis();
        int expected = waiter.targetVersion;
        // Example: with an expected version of 5 and a reported 4, a call 3000 ms after
        // lastCheckMillis keeps waiting, and one 6000 ms after it ends the wait.
        if (serviceVersion < expected && now - waiter.waitStartTime < 5000L) {
            String message = "recheckVersion[" + reason + "], version: " + serviceVersion + " vs " + expected;
            if (ParcelDecoder.isLoggable()) {
                ParcelDecoder.logVerbose("WaitValbeRen", null, message, null);
            }
            return;
        }
        CancellableTask task = waiter.timeoutTask;
        if (task != null) {
            task.cancel();
        }
        waiter.timeoutTask = null;
        ServiceConnector connector = ValbeRenClient.getInstance();
        AssetsShellListener listener = waiter.shellListener;
        // The listener list is changed under the connector's own lock.
        synchronized (connector) {
            connector.listeners.remove(listener);
        }
        waiter.markInited();
    }
}
