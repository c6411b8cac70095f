package app.drawable.state;

import android.animation.TimeInterpolator;

/**
 * Maps an animation's linear progress onto frame indexes of an AnimationDrawable whose frames last
 * different times (AttachRunnable fills it): with frames of 100, 200 and 300 ms, the first sixth of
 * the run stays on frame 0, the next third on frame 1 and the rest on frame 2.
 */
public final class FieldTarget implements TimeInterpolator {
    public int frameCount;
    public int[] durations;
    public int totalDuration;

    @Override
    public float getInterpolation(float input) {
        int elapsed = (int) ((input * totalDuration) + 0.5f);
        int count = frameCount;
        int[] frameDurations = durations;
        int frame = 0;
        while (frame < count && elapsed >= frameDurations[frame]) {
            elapsed -= frameDurations[frame];
            frame++;
        }
        float inFrame = frame < count ? elapsed / (float) totalDuration : 0f;
        return frame / (float) count + inFrame;
    }
}
