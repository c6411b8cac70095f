package com.dorsazo.server.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceView;

import app.media.VideoSurfaceCallback;
import app.runtime.AppGlobals;

/**
 * SurfaceView that plays one data source and sizes itself to the video's aspect ratio.
 */
public class DorsazoVideoView extends SurfaceView {
    public static final int DEFAULT_POS = 0;
    public final PlayListenerForwarder internalPlayListener;
    public final VideoSizeForwarder internalSizeListener;
    public DorsazoMediaPlayer.OnPlayListener playListener;
    public MediaPlayerWrapper player;
    // null keeps the reported video size; true forces landscape, false portrait
    public Boolean rotated;
    public boolean restartOnPrepare;
    public long seekPosition;
    public int videoHeight;
    public int videoWidth;
    public String dataSource = null;
    public boolean sourceSet = false;
    public boolean useDefaultMeasure = false;

    public DorsazoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        VideoSurfaceCallback surfaceCallback = new VideoSurfaceCallback(this);
        this.internalSizeListener = new VideoSizeForwarder(this);
        this.internalPlayListener = new PlayListenerForwarder(this);
        getHolder().addCallback(surfaceCallback);
    }

    public final void openVideo() {
        // Does nothing until a source has been set and is non-null.
        if (this.sourceSet && this.dataSource != null) {
            // Any previous player is released first, so only one player at a time uses this
            // surface.
            if (this.player != null) {
                this.player.stopAndRelease();
                this.player = null;
            }
            MediaPlayerWrapper p = new MediaPlayerWrapper();
            OnPreparedHandler preparedHandler = new OnPreparedHandler(p);
            OnCompletionHandler completionHandler = new OnCompletionHandler(p);
            OnErrorHandler errorHandler = new OnErrorHandler(p);
            OnVideoSizeHandler sizeHandler = new OnVideoSizeHandler(p);
            MediaPlayer mediaPlayer = new MediaPlayer();
            p.mediaPlayer = mediaPlayer;
            // Listeners are attached before setDataSource and prepare, so they are in place for
            // the prepare callbacks.
            mediaPlayer.setOnPreparedListener(preparedHandler);
            mediaPlayer.setOnCompletionListener(completionHandler);
            mediaPlayer.setOnErrorListener(errorHandler);
            mediaPlayer.setOnVideoSizeChangedListener(sizeHandler);
            this.player = p;
            // Size and play events go through the view's forwarders, never straight to
            // playListener.
            this.player.sizeListener = this.internalSizeListener;
            this.player.playListener = this.internalPlayListener;
            this.player.setDataSource(this.dataSource);
            if (this.player != null) {
                // 3 is TRACK_AUDIO_AND_VIDEO.
                this.player.prepare(3, getHolder().getSurface(), AppGlobals.getAppContext());
                getHolder().getSurface();
                getHolder();
                getWidth();
                getHeight();
                AppGlobals.getAppContext();
            }
        }
    }

    public DorsazoMediaPlayer getPlayer() {
        return this.player;
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int newWidthSpec;
        int newHeightSpec;
        if (this.useDefaultMeasure) {
            super.onMeasure(widthSpec, heightSpec);
        } else if (this.videoWidth == 0 || this.videoHeight == 0) {
            super.onMeasure(widthSpec, heightSpec);
        } else {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            float videoRatio = ((float) this.videoWidth) / ((float) this.videoHeight);
            // A video wider than the box fills the width, e.g. 1920x1080 in a 1000x1000 box gives
            // 1000x562.
            if (videoRatio >= ((float) width) / ((float) height)) {
                newHeightSpec = MeasureSpec.makeMeasureSpec((int) (((float) width) / videoRatio), 1073741824);
                newWidthSpec = MeasureSpec.makeMeasureSpec(width, 1073741824);
            } else {
                newHeightSpec = MeasureSpec.makeMeasureSpec(height, 1073741824);
                newWidthSpec = MeasureSpec.makeMeasureSpec((int) (((float) height) * videoRatio), 1073741824);
            }
            setMeasuredDimension(newWidthSpec, newHeightSpec);
        }
    }

    public void setOnPlayListener(DorsazoMediaPlayer.OnPlayListener onPlayListener) {
        this.playListener = onPlayListener;
    }
}
