/*
 * Forwards each SurfaceTexture new-frame callback to a Handler by posting renderTask, so rendering
 * runs on that Handler's thread rather than on the callback thread; every frame is also logged.
 */
package app.media;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Log;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    public final Handler handler;
    public final Runnable renderTask;
    public FrameAvailableListener(Handler handler, Runnable renderTask) {
        this.handler = handler;
        this.renderTask = renderTask;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        Log.e("ddd", "OnFrameAvailableListener");
        handler.post(this.renderTask);
    }
}
