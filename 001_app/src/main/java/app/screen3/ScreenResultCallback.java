/*
 * Routes a finished request's result and error to ScreenManager: index 0 delivers screen info, and
 * any other index delivers config info.
 */
package app.screen3;

import app.callback.ResultCallback;
import app.netcore.NetCoreException;
import com.dorsazo.data.ConfigInfo;

public final class ScreenResultCallback implements ResultCallback {
    public final int index;
    public final ScreenManager owner;

    public ScreenResultCallback(ScreenManager screenManager, int i) {
        this.index = i;
        this.owner = screenManager;
    }

    @Override
    public final void onResult(Object obj, Throwable th) {
        switch (this.index) {
            case 0:
                // The casts assume the result matches the index. A mismatched type throws
                // ClassCastException, while null values pass through to the handler.
                ScreenManager.onScreenInfoReceived(this.owner, (ScreenResult) obj, (NetCoreException) th);
                return;
            default:
                ScreenManager.onConfigInfoReceived(this.owner, (ConfigInfo) obj, (NetCoreException) th);
                return;
        }
    }
}
