package adb;

import app.job.CancellableTask;
import app.pkg3.AbRomInstaller;
import app.pkg3.AbStateListener;
import app.profile.install.MultiDispatcher;

/**
 * Runs on the message loop with update_engine's onPayloadApplicationComplete: error code 0 means
 * the payload is applied and the device must reboot (status 6, UPDATED_NEED_REBOOT); any other code
 * is reported as the installer's error.
 */
public final class FilterResult extends CancellableTask {
    public final int errorCode;
    public final ActionCallback owner;

    public FilterResult(int errorCode, ActionCallback owner) {
        this.errorCode = errorCode;
        this.owner = owner;
    }

    @Override
    public void execute() {
        MultiDispatcher dispatcher = (MultiDispatcher) owner.listener;
        AbRomInstaller installer = (AbRomInstaller) dispatcher.getDelegate();
        if (errorCode != 0) {
            installer.reportError(errorCode, "payload application failed, error code: " + errorCode);
            return;
        }
        AbStateListener callback = installer.listener;
        if (callback != null) {
            callback.onAbStateChanged(6, 0, "payload applied, need reboot");
        }
    }
}
