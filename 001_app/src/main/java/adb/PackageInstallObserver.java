package adb;

import android.content.Intent;

import app.job.MessageLoop;
import app.pkg2.FileLogAction;

/**
 * Receives the result of an install through the package module. observer is the binder handed to
 * the service; with a loop the result is posted to it, otherwise onInstallResult runs on the binder
 * thread.
 */
public abstract class PackageInstallObserver {

    public static final PackageInstallCallback installCallback =
            new PackageInstallCallback(PackageInstallObserver.class, "onInstallResult");
    public static final FileLogAction intentCallback =
            new FileLogAction(PackageInstallObserver.class, "onUserActionRequired", 6);

    public final PackageInstallObserverStub observer;

    public PackageInstallObserver() {
        this(null);
    }

    public PackageInstallObserver(MessageLoop loop) {
        observer = new PackageInstallObserverStub(this, loop);
    }

    /**
     * code 1 means installed; any other code is a failure with msg as its text.
     */
    public abstract void onInstallResult(int code, String packageName, String msg);

    /**
     * The installer asks the user to confirm (intent); nothing to do by default.
     */
    public void onUserActionRequired(Intent intent) {
    }
}
