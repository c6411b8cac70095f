/*
 * Wraps an Animatable as a ParcelDecoder, so that apply() starts it and stop() stops it. The kind2
 * value fixed at construction picks the call path for both methods.
 */
package app.drawable.state;

import app.binding.ParcelDecoder;
import android.graphics.drawable.AnimatedVectorDrawable;

import android.graphics.drawable.Animatable;

/**
 * Starts and stops an Animatable. kind2 0 calls it directly; any other value casts it to
 * AnimatedVectorDrawable first.
 */
public final class AnimatableWrapper extends ParcelDecoder {
    public final Animatable animatable;

    public final int kind2;

    public AnimatableWrapper(Animatable animatable, int i) {
        super(17);
        this.kind2 = i;
        this.animatable = animatable;
    }

    @Override
    public final void stop() {
        switch(this.kind2) {
            case 0:
                this.animatable.stop();
                return;
            // If kind2 is not 0 and the wrapped object is not an AnimatedVectorDrawable, the cast
            // here and in apply() throws ClassCastException.
            default:
                ((AnimatedVectorDrawable) this.animatable).stop();
                return;
        }
    }

    @Override
    public final void apply() {
        switch(this.kind2) {
            case 0:
                this.animatable.start();
                return;
            default:
                ((AnimatedVectorDrawable) this.animatable).start();
                return;
        }
    }
}
