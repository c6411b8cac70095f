/*
 * Posts and sends reach sendMessageAtTime, which here runs the message's Runnable at once on the
 * sending thread and returns true. Nothing is queued, and a message without a Runnable is dropped.
 */
package ashy.earl.common.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class InlineHandler extends Handler {
    public static final InlineHandler MAIN = new InlineHandler(Looper.getMainLooper());

    public InlineHandler(Looper looper) {
        super(looper);
    }

    @Override
    public final boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        Runnable callback = msg.getCallback();
        if (callback != null) {
            callback.run();
        }
        return true;
    }
}
