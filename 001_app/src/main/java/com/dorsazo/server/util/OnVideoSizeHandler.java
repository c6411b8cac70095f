package com.dorsazo.server.util;

import android.media.MediaPlayer;
import android.util.Log;

public final class OnVideoSizeHandler implements MediaPlayer.OnVideoSizeChangedListener {
    public final MediaPlayerWrapper playerState;

    public OnVideoSizeHandler(MediaPlayerWrapper p) {
        this.playerState = p;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.e("", "zzz- onVideoSizeChanged");
        DorsazoMediaPlayer.OnVideoSizeChangeListener l = this.playerState.sizeListener;
        if (l != null) {
            l.onVideoSizeChanged(this.playerState, width, height);
        }
    }
}
