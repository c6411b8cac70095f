package app.pkg3;

import adb.PackageInstallObserver;
import adb.SystemPropertiesModule;
import app.binding.ParcelDecoder;
import app.console.PackageInstallCmd;
import app.core.ServerState;
import app.shell.LogSender;

public final class InstallResultHandler extends PackageInstallObserver {

    public final int mode;

    public final Object target;

    public InstallResultHandler(int mode, Object target) {
        // results come on a binder thread; the installers' state belongs to the main loop
        super(app.runtime.AppGlobals.getMainScope());
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onInstallResult(final int code, String packageName, String msg) {
        final Object obj = this.target;
        // Mode 0 expects a PackageInstaller as target. Any other mode expects the console's
        // PackageInstaller.
        switch (this.mode) {
            case 0:
                final PackageInstaller installer = (PackageInstaller) obj;
                // A null package name is stored as an empty string.
                installer.packageName = packageName != null ? packageName : "";
                // When the server state is disabled, persist.sys.debug is set to "0" before any
                // result handling.
                if (!ServerState.packageAccess.isEnabled()) {
                    SystemPropertiesModule props = SystemPropertiesModule.getInstance();
                    props.setPropertyIfChanged("persist.sys.debug", "0");
                }
                if (packageName != null) {
                    ServerState.packageAccess.isDenied(packageName);
                }
                // An already finished installer ignores the result. The temporary package
                // directory is removed only for an unfinished one.
                if (!installer.isFinished()) {
                    PackageInstaller.deleteRecursively(PackageInstaller.tmpPackageDir);
                    InstallListener2 installCallback = installer.listener;
                    // 1 means success. Other codes clear the task, record msg and report error
                    // code 6. A null msg gives the message "null".
                    if (code != 1) {
                        installer.clearTask();
                        installer.setError(msg);
                        int errorCode = 6;

                        StringBuilder sb = new StringBuilder();
                        sb.append("");
                        sb.append(msg);
                        installCallback.onFailure(new InstallException(errorCode, sb.toString(), null));

                    } else {
                        installer.clearTask();
                        // The task is cleared and the status set before the listener runs, so the
                        // listener sees the final state.
                        installer.setStatus("installed");
                        installCallback.onSuccess();
                    }
                }
                break;
            default:
                // Null names and messages become empty strings, so the log texts never contain
                // "null".
                if (packageName == null) {
                    packageName = "";
                }
                if (msg == null) {
                    msg = "";
                }
                final app.console.PackageInstaller installCallback = (app.console.PackageInstaller) obj;
                if (!ServerState.packageAccess.isEnabled()) {
                    SystemPropertiesModule props = SystemPropertiesModule.getInstance();
                    props.setPropertyIfChanged("persist.sys.debug", "0");
                }
                // A null or empty pending name skips all handling. The name is cleared before
                // finishing, so a repeated result for the same callback does nothing.
                if (installCallback.packageName != null) {
                    String pkgName = installCallback.packageName;
                    if (pkgName.length() != 0) {
                        ServerState.packageAccess.isDenied(installCallback.packageName);
                        installCallback.packageName = null;
                        PackageInstallCmd cmd = installCallback.handler;
                        final LogSender context = installCallback.context;
                        // On failure the message is logged as an error and the console action is
                        // finished.
                        if (code != 1) {

                            StringBuilder sb = new StringBuilder();
                            sb.append("package install failed: ");
                            sb.append(msg);
                            context.error(sb.toString());
                            PackageInstallCmd.finishAction(cmd, installCallback);

                        } else {
                            // On success the package is reported with "im" and "full" before the
                            // info log and finish.
                            ParcelDecoder.getReportService().report(packageName, "im", "full");
                            StringBuilder sb = new StringBuilder();
                            sb.append("package ");
                            sb.append(packageName);
                            sb.append(" installed!");
                            context.info(sb.toString());
                            PackageInstallCmd.finishAction(cmd, installCallback);
                        }
                    }
                }
                break;
        }
    }
}
