package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import app.binding.ParcelDecoder;
import app.bridge.CallbackBridge;
import app.bridge.ServiceFactory;
import app.job.FunctionTask;
import app.job.MessageLoop;
import app.recovery.MethodRef;
import app.runtime.AppGlobals;
import app.runtime.BaseModule;
import app.shell.FileUploadUtils;
import app.shell.ShellDomain;
import app.lang.LazyValue;
import app.data.ApkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Module that starts the external recovery service and keeps it informed while this process runs.
 */
public final class RecoveryHelper extends BaseModule {
    public static final String RECOVERY_PKG = "com.dorsazo.server_recovery";
    public static final LazyValue scheduler;

    static {
        LazyValue value = new LazyValue(new ServiceFactory(14));
        scheduler = value;
    }

    /**
     * The gap sent in the intent (60000 ms) matches the delay of the keepAlive post below.
     */
    public final void startRecoveryService() {
        Intent intent = new Intent("server_working");
        intent.setPackage("com.dorsazo.server_recovery");
        intent.setClassName("com.dorsazo.server_recovery", "com.dorsazo.server_recovery.RecoveryService");
        intent.putExtra("keep_alive_gap", 60000L);
        intent.putExtra("server_pid", Process.myPid());
        // Any failure to start the service is only printed. The keepAlive post still runs.
        try {
            AppGlobals.getAppContext().startService(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        MessageLoop scope = AppGlobals.getMainScope();
        MethodRef method = new MethodRef(0, this, RecoveryHelper.class, "keepAlive", "keepAlive()V", 0, 14);
        FunctionTask task = new FunctionTask(method);
        scope.postDelayed(task, 60000L);
    }

    /**
     * markInited comes before starting, so a second call returns early instead of starting the
     * service twice.
     */
    public final void startIfNeeded() {
        if (isInited()) {
            return;
        }
        markInited();
        if (ParcelDecoder.isLoggable()) {
            ParcelDecoder.logWarning("app", null, "RecoveryHelper~ inited...", null);
        }
        startRecoveryService();
    }

    /**
     * Runs on the api scope (MethodRef case 13). Null when the recovery app is installed (nothing
     * to load); else the recovery apk bundled in the server's assets (assets/recovery.apk), copied
     * out for PackageInstaller, or null when the build bundles none.
     */
    public final ApkInfo makeSureRecoveryInstalled() throws IOException {
        Context context = AppGlobals.getAppContext();
        try {
            context.getPackageManager().getPackageInfo(RECOVERY_PKG, 0);
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: install the bundled copy
        }
        String[] assets = context.getAssets().list("");
        if (assets == null || !Arrays.asList(assets).contains("recovery.apk")) {
            return null;
        }
        File target = new File(context.getFilesDir(), "recovery.apk");
        try (InputStream in = context.getAssets().open("recovery.apk");
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return RecoveryApk.bundled(RECOVERY_PKG, target.getAbsolutePath(), target.length());
    }

    /** Nothing to install or the install failed: the recovery app is started as it is. */
    public final void onLoadFailed() {
        startIfNeeded();
    }

    /** Every 60 s (MethodRef case 14): tells the recovery app again that the server works. */
    public final void keepAlive() {
        startRecoveryService();
    }

    @Override
    public void init() {
        if (ParcelDecoder.isLoggable()) {
            ParcelDecoder.logWarning("app", null, "RecoveryHelper~ init", null);
        }
        // The install check runs on the API scope. Its result or error goes to didGotInstallInfo.
        MessageLoop scope = AppGlobals.getApiScope();
        MethodRef method = new MethodRef(0, this, RecoveryHelper.class, "makeSureRecoveryInstalled",
                "makeSureRecoveryInstalled()Lcom/dorsazo/data/UpgradeInfo;", 0, 13);
        FunctionTask task = new FunctionTask(method);
        CallbackBridge cb = new CallbackBridge(2, this, RecoveryHelper.class,
                "didGotInstallInfo", "didGotInstallInfo(Lcom/dorsazo/data/UpgradeInfo;Ljava/lang/Throwable;)V", 0, 14);
        scope.post(task.then(cb));
        LazyValue uploadValue = ShellDomain.sharedPool;
        ShellDomain util = FileUploadUtils.getInstance();
        RecoveryCommand recoveryCommand = new RecoveryCommand();
        // Registers the recovery command handler with the shared upload utility.
        util.register(recoveryCommand);
    }
}
