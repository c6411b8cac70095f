package com.dorsazo.server.util;

import android.util.Log;

public final class PlayListenerForwarder implements DorsazoMediaPlayer.OnPlayListener {
    public final DorsazoVideoView videoView;

    public PlayListenerForwarder(DorsazoVideoView v) {
        this.videoView = v;
    }

    @Override
    public final void onPrepared(DorsazoMediaPlayer mp) {
        DorsazoVideoView v = this.videoView;
        DorsazoMediaPlayer.OnPlayListener l = v.playListener;
        // The outer listener runs first, before the seek and start below.
        if (l != null) {
            l.onPrepared(mp);
        }
        DorsazoVideoView v2 = this.videoView;
        // Resumes from the saved position; zero or a negative value starts from the beginning.
        if (v2.seekPosition > 0) {
            mp.seekTo((int) v2.seekPosition);
        }
        DorsazoVideoView v3 = this.videoView;
        // Clears the position after seeking, so any later prepare starts from zero.
        if (v3.restartOnPrepare) {
            v3.seekPosition = 0;
        }
        // Every prepare switches looping on and starts playback here.
        mp.setLooping(true);
        mp.start();
    }

    @Override
    public final void onPlayEnd(DorsazoMediaPlayer mp) {
        DorsazoVideoView v = this.videoView;
        Log.d("View", "onPlayEnd");
        DorsazoMediaPlayer.OnPlayListener l = v.playListener;
        if (l != null) {
            l.onPlayEnd(mp);
        }
    }

    @Override
    public final void onError(DorsazoMediaPlayer mp, Exception e) {
        DorsazoVideoView v = this.videoView;
        Log.e("View", "onError", e);
        DorsazoMediaPlayer.OnPlayListener l = v.playListener;
        if (l != null) {
            l.onError(mp, e);
        }
    }
}
