package com.dorsazo.server.util;

import android.media.MediaPlayer;
import android.util.Log;

public final class OnPreparedHandler implements MediaPlayer.OnPreparedListener {
    public final MediaPlayerWrapper playerState;

    public OnPreparedHandler(MediaPlayerWrapper p) {
        this.playerState = p;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        MediaPlayerWrapper p = this.playerState;
        // Callbacks that arrive after release are dropped.
        if (!p.released) {
            Log.e("ddd", "zzz- onPrepared");
            // A looping player restarts playback itself and reports onPrepared only once, although
            // every loop prepares again.
            if (p.looping) {
                mp.start();
                if (!p.prepared) {
                    p.prepared = true;
                    DorsazoMediaPlayer.OnPlayListener l = p.playListener;
                    if (l != null) {
                        l.onPrepared(p);
                        return;
                    }
                    return;
                }
                return;
            }
            // A non-looping player reports every prepare and leaves starting playback to the
            // listener.
            DorsazoMediaPlayer.OnPlayListener l2 = p.playListener;
            if (l2 != null) {
                l2.onPrepared(p);
            }
        }
    }
}
