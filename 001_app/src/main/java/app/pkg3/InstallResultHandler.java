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

    public InstallResultHandler(int i10, Object obj) {
        // results come on a binder thread; the installers' state belongs to the main loop
        super(app.runtime.AppGlobals.getMainScope());
        this.mode = i10;
        this.target = obj;
    }

    @Override
    public final void onInstallResult(final int i10, String str, String str2) {
        final Object obj = this.target;
        // Mode 0 expects a PackageInstaller as target. Any other mode expects the console's
        // PackageInstaller.
        switch (this.mode) {
            case 0:
                final PackageInstaller installer = (PackageInstaller) obj;
                // A null package name is stored as an empty string.
                installer.packageName = str != null ? str : "";
                // When the server state is disabled, persist.sys.debug is set to "0" before any
                // result handling.
                if (!ServerState.packageAccess.isEnabled()) {
                    SystemPropertiesModule props = SystemPropertiesModule.getInstance();
                    String str3 = "persist.sys.debug";
                    props.setPropertyIfChanged(str3, "0");
                }
                if (str != null) {
                    ServerState.packageAccess.isDenied(str);
                }
                // An already finished installer ignores the result. The temporary package
                // directory is removed only for an unfinished one.
                if (!installer.isFinished()) {
                    PackageInstaller.deleteRecursively(PackageInstaller.tmpPackageDir);
                    InstallListener2 installCallback = installer.listener;
                    // 1 means success. Other codes clear the task, record str2 and report error
                    // code 6. A null str2 gives the message "null".
                    if (i10 != 1) {
                        installer.clearTask();
                        String str4 = str2;
                        installer.setError(str4);
                        int errorCode = 6;

                        StringBuilder sb = new StringBuilder();
                        sb.append("");
                        sb.append(str2);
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
                if (str == null) {
                    str = "";
                }
                if (str2 == null) {
                    str2 = "";
                }
                final app.console.PackageInstaller installCallback = (app.console.PackageInstaller) obj;
                if (!ServerState.packageAccess.isEnabled()) {
                    SystemPropertiesModule props = SystemPropertiesModule.getInstance();
                    String str3 = "persist.sys.debug";
                    props.setPropertyIfChanged(str3, "0");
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
                        if (i10 != 1) {

                            StringBuilder sb = new StringBuilder();
                            sb.append("package install failed: ");
                            sb.append(str2);
                            context.error(sb.toString());
                            PackageInstallCmd.finishAction(cmd, installCallback);

                        } else {
                            // On success the package is reported with "im" and "full" before the
                            // info log and finish.
                            ParcelDecoder.getReportService().report(str, "im", "full");
                            StringBuilder sb = new StringBuilder();
                            sb.append("package ");
                            sb.append(str);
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
