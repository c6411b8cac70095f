/*
 * Plays an AnimationDrawable's frames by animating its "currentIndex" property with an
 * ObjectAnimator, either first to last or last to first. The constructor fills a FieldTarget
 * interpolator with each frame's duration in play order and sets the animator's length to their
 * sum. apply() starts the animator, stop() cancels it, uninstall() reverses it and resetState()
 * returns the canReverse flag.
 */
package app.drawable.state;

import app.binding.ParcelDecoder;

import android.animation.ObjectAnimator;
import android.graphics.drawable.AnimationDrawable;

public final class AttachRunnable extends ParcelDecoder {

    public final ObjectAnimator animator;
    public final boolean reversed;

    public AttachRunnable(AnimationDrawable animationDrawable, boolean reverse, boolean canReverse) {
        super(17);
        int numberOfFrames = animationDrawable.getNumberOfFrames();
        // Sets the index range. With 4 frames, a reversed run goes from index 3 to 0 and a forward
        // run from 0 to 3.
        int fromFrame = reverse ? numberOfFrames - 1 : 0;
        int toFrame = reverse ? 0 : numberOfFrames - 1;
        FieldTarget interpolator = new FieldTarget();
        int frameCount = animationDrawable.getNumberOfFrames();
        interpolator.frameCount = frameCount;
        int[] durations = interpolator.durations;
        // A new durations array is allocated only when none exists or the existing one is shorter
        // than frameCount.
        if (durations == null || durations.length < frameCount) {
            interpolator.durations = new int[frameCount];
        }
        int[] frameDurations = interpolator.durations;
        int totalDuration = 0;
        for (int i = 0; i < frameCount; i++) {
            // Reversed runs read the durations back to front. With 3 frames, slot 0 gets frame 2's
            // duration, so each slot matches the frame shown at that step.
            int duration = animationDrawable.getDuration(reverse ? (frameCount - i) - 1 : i);
            frameDurations[i] = duration;
            totalDuration += duration;
        }
        interpolator.totalDuration = totalDuration;
        ObjectAnimator ofInt = ObjectAnimator.ofInt(animationDrawable, "currentIndex", fromFrame, toFrame);
        // Auto-cancel stops any other ObjectAnimator on the same target and property when this one
        // starts.
        ofInt.setAutoCancel(true);
        ofInt.setDuration(interpolator.totalDuration);
        ofInt.setInterpolator(interpolator);
        this.reversed = canReverse;
        this.animator = ofInt;
    }

    @Override
    public final void stop() {
        this.animator.cancel();
    }

    @Override
    public final boolean resetState() {
        return this.reversed;
    }

    @Override
    public final void uninstall() {
        this.animator.reverse();
    }

    @Override
    public final void apply() {
        this.animator.start();
    }
}
