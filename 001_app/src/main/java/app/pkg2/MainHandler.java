/*
 * Handler on the main looper whose sendMessageAtTime runs a message's callback right away on the
 * calling thread instead of queuing it, ignoring the time; messages without a callback are
 * dropped.
 */
package app.pkg2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class MainHandler extends Handler {
    public static final MainHandler INSTANCE = new MainHandler(Looper.getMainLooper());

    @Override
    public final boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        Runnable runnable = msg.getCallback();
        if (runnable != null) {
            runnable.run();
        }
        // Reports success even when nothing ran.
        return true;
    }

    public MainHandler(Looper looper) {
        super(looper);
    }
}
