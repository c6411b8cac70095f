package com.dorsazo.server.util;

import app.util.StringFormat;

import android.media.MediaPlayer;
import android.util.Log;

public final class OnErrorHandler implements MediaPlayer.OnErrorListener {
    public final MediaPlayerWrapper playerState;

    public OnErrorHandler(MediaPlayerWrapper p) {
        this.playerState = p;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        MediaPlayerWrapper p = this.playerState;
        // Errors after release are swallowed, but are still reported as handled.
        if (!p.released) {
            Log.e("", "zzz- onError");
            DorsazoMediaPlayer.OnPlayListener l = p.playListener;
            if (l != null) {
                l.onError(p, new RuntimeException(StringFormat.format(what, extra, "Error, what:", ", extra:")));
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
