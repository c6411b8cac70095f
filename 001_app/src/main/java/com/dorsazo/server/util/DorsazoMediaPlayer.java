package com.dorsazo.server.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.Keep;

@Keep
public interface DorsazoMediaPlayer {
    boolean ASYNC_RELEASE = false;
    String START_ASSETS = "assets://";
    String TAG = "DorsazoMediaPlayer";
    int TRACK_AUDIO = 2;
    /**
     * Equals TRACK_VIDEO | TRACK_AUDIO, which is 1 | 2.
     */
    int TRACK_AUDIO_AND_VIDEO = 3;
    int TRACK_VIDEO = 1;

    long getDuration();

    long getPlayPos();

    void pause();

    /**
     * The int takes the TRACK_* flags; the video view passes 3 for audio and video.
     */
    void prepare(int i, Surface surface, Context context);

    void prepare(int i, Surface surface, SurfaceTexture surfaceTexture, int i2, int i3, Context context);

    void prepare(int i, Surface surface, SurfaceHolder surfaceHolder, int i2, int i3, Context context);

    void seekTo(int i);

    void setDataSource(String str);

    void setLooping(boolean z);

    void setOnPlayListener(OnPlayListener playListener);

    void setOnVideoSizeChangeListener(OnVideoSizeChangeListener videoSizeChangeListener);

    void setVolume(float f);

    void start();

    void stopAndRelease();

    @Keep
    public interface OnPlayListener {
        void onError(DorsazoMediaPlayer player, Exception ex);
        void onPlayEnd(DorsazoMediaPlayer player);
        void onPrepared(DorsazoMediaPlayer player);
    }

    @Keep
    public interface OnVideoSizeChangeListener {
        void onVideoSizeChanged(DorsazoMediaPlayer player, int width, int height);
    }
}
