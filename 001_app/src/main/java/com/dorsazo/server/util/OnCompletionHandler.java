package com.dorsazo.server.util;

import android.media.MediaPlayer;
import android.util.Log;

public final class OnCompletionHandler implements MediaPlayer.OnCompletionListener {
    public final MediaPlayerWrapper playerState;

    public OnCompletionHandler(MediaPlayerWrapper p) {
        this.playerState = p;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        MediaPlayerWrapper p = this.playerState;
        // Completion after release is ignored.
        if (!p.released) {
            Log.e("", "zzz- onCompletion");
            // Looping is done by resetting and preparing the same source and surface
            // asynchronously again; OnPreparedHandler then restarts playback.
            if (p.looping) {
                p.mediaPlayer.reset();
                p.setDataSource(p.dataSource);
                p.mediaPlayer.setSurface(p.surface);
                p.mediaPlayer.prepareAsync();
                return;
            }
            // Only non-looping players report the end of playback.
            DorsazoMediaPlayer.OnPlayListener l = p.playListener;
            if (l != null) {
                l.onPlayEnd(p);
            }
        }
    }
}
