/*
 * Runs one status update from the update-engine callback on the MessageLoop. It logs the status by
 * name, formats a progress text from the installer's state, and passes the status and text to the
 * installer's AbStateListener.
 */
package adb;

import app.binding.ParcelDecoder;
import app.job.CancellableTask;
import app.pkg3.AbRomInstaller;
import app.pkg3.AbStateListener;
import app.profile.install.MultiDispatcher;
import app.zip.ProgressInputStream;

import update.UpdateStatus;

import java.io.InputStream;

public final class ProgressUpdate extends CancellableTask {
    public final ActionCallback owner3;
    public final int status;
    public final float progress;

    public ProgressUpdate(ActionCallback owner3, int status, float progress) {
        this.owner3 = owner3;
        this.status = status;
        this.progress = progress;
    }

    @Override
    public final void execute() {
        MultiDispatcher dispatcher = (MultiDispatcher) owner3.listener;
        int status = this.status;
        float progress = this.progress;
        String message = "onStatusUpdate[" + UpdateStatus.toName(status) + "]: " + progress;
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logDebug("AbRomInstaller", null, message, null);
        }
        // The dispatcher's delegate must be an AbRomInstaller, or this cast throws.
        AbRomInstaller installer = (AbRomInstaller) dispatcher.getDelegate();
        String text;
        if (status == 3) {
            // Status 3 reports byte counts when the input stream tracks them
            InputStream input = installer.inputStream;
            long read;
            long total;
            if (input instanceof ProgressInputStream) {
                ProgressInputStream progressInput = (ProgressInputStream) input;
                read = progressInput.bytesRead;
                total = progressInput.totalBytes;
            } else {
                read = -1L;
                total = -1L;
            }
            // The percentage is multiplied in long before dividing, so large byte counts do not
            // overflow. Read 50 of total 200 gives "50/200 - 25%", and an untracked stream gives
            // "-1/-1 - -1%".
            text = read + "/" + total + " - " + (read > 0L && total > 0L ? (int) (100 * read / total) : -1) + "%";
        } else {
            // The float is scaled and truncated toward zero, so 0.456 gives "45%".
            text = (int) (progress * 100) + "%";
        }
        AbStateListener callback = installer.listener;
        if (callback != null) {
            // The second argument is always -1 here, and nothing is sent when the listener is
            // null.
            callback.onAbStateChanged(status, -1, text);
        }
    }
}
