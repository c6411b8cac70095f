package app.drawable.state;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

/**
 * A drawable that shows one child of its DrawableState at a time: the first child whose state set
 * matches the drawable's state. It passes the children's invalidations on for the shown child
 * only. active is a flag its owner sets before asking for a redraw.
 */
public class StateDrawable extends Drawable implements Drawable.Callback {
    public boolean active;
    public final DrawableState state;
    private Drawable current;
    private int currentIndex = -1;
    private int alpha = 255;
    private ColorFilter colorFilter;

    public StateDrawable(DrawableState state, Resources resources) {
        this.state = new DrawableState(state, this, resources);
        onStateChange(getState());
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    /** Shows child index (-1: none); returns whether the shown child changed. */
    public boolean selectDrawable(int index) {
        if (index == currentIndex) {
            return false;
        }
        if (current != null) {
            current.setVisible(false, false);
        }
        Drawable next = index >= 0 ? state.getChild(index) : null;
        current = next;
        currentIndex = next != null ? index : -1;
        if (next != null) {
            next.setAlpha(alpha);
            next.setColorFilter(colorFilter);
            next.setState(getState());
            next.setLevel(getLevel());
            next.setBounds(getBounds());
            next.setVisible(isVisible(), true);
        }
        invalidateSelf();
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        int index = state.indexOfStateSet(stateSet);
        if (index < 0) {
            index = state.indexOfStateSet(StateSet.WILD_CARD);
        }
        boolean changed = selectDrawable(index);
        if (current != null) {
            changed |= current.setState(stateSet);
        }
        return changed;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (current != null) {
            current.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (current != null) {
            current.setBounds(bounds);
        }
    }

    @Override
    protected boolean onLevelChange(int level) {
        return current != null && current.setLevel(level);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        if (current != null) {
            current.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        if (current != null) {
            current.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return current == null || !current.isVisible() ? PixelFormat.TRANSPARENT : current.getOpacity();
    }

    @Override
    public int getIntrinsicWidth() {
        return current != null ? current.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return current != null ? current.getIntrinsicHeight() : -1;
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        if (who == current) {
            invalidateSelf();
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (who == current) {
            scheduleSelf(what, when);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (who == current) {
            unscheduleSelf(what);
        }
    }
}
