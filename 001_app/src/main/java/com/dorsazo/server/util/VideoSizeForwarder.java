package com.dorsazo.server.util;

public final class VideoSizeForwarder implements DorsazoMediaPlayer.OnVideoSizeChangeListener {
    public final DorsazoVideoView videoView;

    public VideoSizeForwarder(DorsazoVideoView v) {
        this.videoView = v;
    }

    @Override
    public final void onVideoSizeChanged(DorsazoMediaPlayer mp, int width, int height) {
        DorsazoVideoView v = this.videoView;
        // A forced orientation reorders the sides: 1080x1920 becomes 1920x1080 when rotated is
        // true.
        if (v.rotated == null) {
            v.videoWidth = width;
            v.videoHeight = height;
        } else {
            int maxL = Math.max(width, height);
            int minS = Math.min(width, height);
            if (v.rotated.booleanValue()) {
                v.videoWidth = maxL;
                v.videoHeight = minS;
            } else {
                v.videoWidth = minS;
                v.videoHeight = maxL;
            }
        }
        // Relayout so that onMeasure applies the new aspect ratio.
        this.videoView.requestLayout();
    }
}
