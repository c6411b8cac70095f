/*
 * Ties the video view's playback to its surface's lifetime: creation marks the source as set and
 * posts an ActionRunnable to the view, and destruction clears the mark and tears down the player.
 */
package app.media;

import android.util.Log;
import android.view.SurfaceHolder;

import com.dorsazo.server.util.DorsazoVideoView;
import com.dorsazo.server.util.MediaPlayerWrapper;

import app.util.ActionRunnable;

public final class VideoSurfaceCallback implements SurfaceHolder.Callback {
    public final DorsazoVideoView videoView;
    public VideoSurfaceCallback(DorsazoVideoView videoView) {
        this.videoView = videoView;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Log.e("", "zzz- surfaceCreated");
        DorsazoVideoView videoView = this.videoView;
        videoView.sourceSet = true;
        videoView.post(new ActionRunnable(9, this));
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("", "zzz- surfaceDestroyed");
        DorsazoVideoView videoView = this.videoView;
        videoView.sourceSet = false;
        MediaPlayerWrapper player = videoView.player;
        if (player != null) {
            // The position is saved first because the player, and with it the position, is gone
            // after release.
            videoView.seekPosition = player.getPlayPos();
        }
        MediaPlayerWrapper player2 = videoView.player;
        if (player2 != null) {
            player2.stopAndRelease();
            // Nulling player lets a repeated destroy skip the release.
            videoView.player = null;
        }
    }
}
