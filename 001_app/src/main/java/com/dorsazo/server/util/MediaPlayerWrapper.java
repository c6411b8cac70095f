package com.dorsazo.server.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.runtime.AppGlobals;

/**
 * DorsazoMediaPlayer on android.media.MediaPlayer. The handlers (OnPreparedHandler, ...) read and
 * drive the fields below; looping is done by preparing the source again on completion. A data
 * source "assets://<package>/<path>" is read from that package's assets (e.g. the default video
 * of com.dorsazo.custom), anything else is a path or url MediaPlayer opens itself.
 */
public final class MediaPlayerWrapper implements DorsazoMediaPlayer {
    public MediaPlayer mediaPlayer;
    public volatile boolean released;
    public boolean looping;
    public boolean prepared;
    public String dataSource;
    public Surface surface;
    public DorsazoMediaPlayer.OnPlayListener playListener;
    public DorsazoMediaPlayer.OnVideoSizeChangeListener sizeListener;

    @Override
    public long getDuration() {
        return released || mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    @Override
    public long getPlayPos() {
        return released || mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    @Override
    public void pause() {
        if (!released && mediaPlayer != null) mediaPlayer.pause();
    }

    @Override
    public void prepare(int tracks, Surface surface, Context context) {
        if (released || mediaPlayer == null) return;
        // Without the video track no surface is attached; without the audio track it plays muted.
        this.surface = (tracks & TRACK_VIDEO) != 0 ? surface : null;
        mediaPlayer.setSurface(this.surface);
        if ((tracks & TRACK_AUDIO) == 0) mediaPlayer.setVolume(0f, 0f);
        prepared = false;
        mediaPlayer.prepareAsync();
    }

    @Override
    public void prepare(int tracks, Surface surface, SurfaceTexture surfaceTexture, int width, int height, Context context) {
        prepare(tracks, surface != null ? surface : (surfaceTexture != null ? new Surface(surfaceTexture) : null), context);
    }

    @Override
    public void prepare(int tracks, Surface surface, SurfaceHolder surfaceHolder, int width, int height, Context context) {
        prepare(tracks, surface != null ? surface : (surfaceHolder != null ? surfaceHolder.getSurface() : null), context);
    }

    @Override
    public void seekTo(int position) {
        if (!released && mediaPlayer != null) mediaPlayer.seekTo(position);
    }

    @Override
    public void setDataSource(String source) {
        this.dataSource = source;
        if (released || mediaPlayer == null || source == null) return;
        try {
            if (source.startsWith(START_ASSETS)) {
                String rest = source.substring(START_ASSETS.length());
                int slash = rest.indexOf('/');
                String pkg = rest.substring(0, slash);
                String path = rest.substring(slash + 1);
                Context ctx = AppGlobals.getAppContext().createPackageContext(pkg, 0);
                try (AssetFileDescriptor afd = ctx.getAssets().openFd(path)) {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                mediaPlayer.setDataSource(source);
            }
        } catch (Exception e) {
            Log.e(TAG, "setDataSource " + source + " failed", e);
            if (playListener != null) playListener.onError(this, e);
        }
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public void setOnPlayListener(DorsazoMediaPlayer.OnPlayListener listener) {
        this.playListener = listener;
    }

    @Override
    public void setOnVideoSizeChangeListener(DorsazoMediaPlayer.OnVideoSizeChangeListener listener) {
        this.sizeListener = listener;
    }

    @Override
    public void setVolume(float volume) {
        if (!released && mediaPlayer != null) mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void start() {
        if (!released && mediaPlayer != null) mediaPlayer.start();
    }

    @Override
    public void stopAndRelease() {
        if (released) return;
        released = true;
        MediaPlayer mp = mediaPlayer;
        if (mp == null) return;
        try {
            mp.stop();
        } catch (IllegalStateException ignored) {
            // Not started or already stopped.
        }
        mp.release();
    }
}
