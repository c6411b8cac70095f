package app.core;

import android.content.Intent;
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

/**
 * Module that starts the external recovery service and keeps it informed while this process runs.
 */
public final class RecoveryHelper extends BaseModule {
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
        FileUploadUtils util = FileUploadUtils.getInstance();
        RecoveryCommand recoveryCommand = new RecoveryCommand();
        // Registers the recovery command handler with the shared upload utility.
        util.register(recoveryCommand);
    }
}
