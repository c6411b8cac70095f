/*
 * Animator listener that keeps a KeySequenceHandler reference; the View argument is not stored,
 * and all four animation callbacks have empty bodies.
 */
package app.media;

import android.animation.Animator;
import android.view.View;

public final class AnimationEndListener implements Animator.AnimatorListener {
    public final KeySequenceHandler owner;
    public AnimationEndListener(KeySequenceHandler owner, View view) {
        this.owner = owner;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {}

    @Override
    public final void onAnimationEnd(Animator animation) {}

    @Override
    public final void onAnimationRepeat(Animator animation) {}

    @Override
    public final void onAnimationStart(Animator animation) {}
}
