/*
 * Shared constant state for StateDrawable. It holds the child drawables, the state set matched
 * against each child and an int-to-id map, plus cached padding, opacity and size maxima. The copy
 * constructor shares or clones fields from an existing state. It keeps children that have a
 * ConstantState as pending entries in childrenStates, and getChild or createPendingChildren turn
 * those entries into real drawables. addChild clears the cached values, and computeConstants
 * rebuilds the size maxima.
 */
package app.drawable.state;

import app.arrayutil.ArrayUtils;
import androidx.collection.SparseArrayCompat;
import logcollect.LogCmdHandler;
import androidx.collection.LongSparseArray;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.StateSet;

public final class DrawableState extends Drawable.ConstantState {

    /**
     * Parallel to children: entry i is the state set for child i. addChild grows both arrays
     * together, and copies share this array by reference.
     */
    public int[][] stateSets;
    public boolean hasTint;
    /**
     * OR of every added child's changing configurations. getChangingConfigurations merges it with
     * changingConfigs.
     */
    public int childChangingConfigs;
    public Drawable[] children;
    public SparseArrayCompat sparseIdMap;
    public int density;
    public ColorStateList tintList;
    public ColorFilter colorFilter;
    /**
     * Pending children keyed by child index. While a key is present the matching children slot is
     * null. The field becomes null once the entries are consumed.
     */
    public SparseArray childrenStates;
    public Rect padding;
    public int tintColor;
    public int opacity;
    public int changingConfigs;
    public boolean hasCachedConfig;
    public boolean mutated;
    /**
     * Number of children in use. It bounds every loop over children, and addChild uses it as the
     * next free index.
     */
    public int attachTrace;
    public boolean isAutoMirrored;
    public boolean hasPadding;
    public boolean hasConstantSizes;
    public boolean hasColorFilter;
    public boolean hasOpacity;
    public PorterDuff.Mode tintMode;
    public boolean hasTintMode;
    public int alphaMask;
    public boolean forceMirror;
    public boolean hasFrontInit;
    public boolean hasFullAlpha;
    public int gravity;
    public Resources immediateHead;
    public boolean variablePadding;
    public int maxIntrinsicHeight;
    public int maxMinHeight;
    public int maxMinWidth;
    public int maxIntrinsicWidth;
    /**
     * Set as the callback of every child that is added or built from a pending state.
     */
    public final StateDrawable callback;
    public LongSparseArray constantCache;

    public DrawableState(DrawableState orig, StateDrawable stateDrawable, Resources resources) {
        this.density = 160;
        this.mutated = false;
        this.hasTint = false;
        this.variablePadding = true;
        this.alphaMask = 0;
        this.gravity = 0;
        this.callback = stateDrawable;
        // Resources come from the argument first, then from orig, otherwise null.
        this.immediateHead = resources != null ? resources : orig != null ? orig.immediateHead : null;
        int dpi = orig != null ? orig.density : 0;
        // Density takes the resources' densityDpi, else orig's density, and falls back to 160 when
        // the result is 0. For example, a null orig with null resources gives 0, which becomes
        // 160.
        dpi = resources != null ? resources.getDisplayMetrics().densityDpi : dpi;
        this.density = dpi == 0 ? 160 : dpi;
        if (orig != null) {
            this.changingConfigs = orig.changingConfigs;
            this.childChangingConfigs = orig.childChangingConfigs;
            // A copy marks the configuration cache and front init as present, although a fresh
            // state leaves both false.
            this.hasCachedConfig = true;
            this.hasFrontInit = true;
            this.mutated = orig.mutated;
            this.hasTint = orig.hasTint;
            this.variablePadding = orig.variablePadding;
            this.tintColor = orig.tintColor;
            this.alphaMask = orig.alphaMask;
            this.gravity = orig.gravity;
            this.forceMirror = orig.forceMirror;
            this.colorFilter = orig.colorFilter;
            this.hasColorFilter = orig.hasColorFilter;
            this.tintList = orig.tintList;
            this.tintMode = orig.tintMode;
            this.hasTintMode = orig.hasTintMode;
            this.isAutoMirrored = orig.isAutoMirrored;
            // Padding and size maxima are copied only when both densities match. Otherwise
            // hasPadding and hasConstantSizes stay false.
            if (orig.density == this.density) {
                if (orig.hasPadding) {
                    // Padding is copied into a new Rect, so changing one state's padding leaves
                    // the other unchanged.
                    this.padding = new Rect(orig.padding);
                    this.hasPadding = true;
                }
                if (orig.hasConstantSizes) {
                    this.maxIntrinsicWidth = orig.maxIntrinsicWidth;
                    this.maxIntrinsicHeight = orig.maxIntrinsicHeight;
                    this.maxMinWidth = orig.maxMinWidth;
                    this.maxMinHeight = orig.maxMinHeight;
                    this.hasConstantSizes = true;
                }
            }
            if (orig.hasOpacity) {
                this.opacity = orig.opacity;
                this.hasOpacity = true;
            }
            if (orig.hasFullAlpha) {
                this.hasFullAlpha = true;
            }
            // The new children array has orig's length but starts empty. It is filled only for
            // children that lack a ConstantState.
            Drawable[] drawables = orig.children;
            this.children = new Drawable[drawables.length];
            this.attachTrace = orig.attachTrace;
            SparseArray states = orig.childrenStates;
            // Pending entries that orig has not yet consumed are cloned. Otherwise a new map sized
            // to the child count is used.
            if (states != null) {
                this.childrenStates = states.clone();
            } else {
                this.childrenStates = new SparseArray(this.attachTrace);
            }
            int count = this.attachTrace;
            for (int i = 0; i < count; i++) {
                Drawable drawable = drawables[i];
                // Null slots are skipped. A child with a ConstantState becomes a pending entry,
                // and only children without one are shared directly.
                if (drawable != null) {
                    Drawable.ConstantState constantState = drawable.getConstantState();
                    if (constantState != null) {
                        this.childrenStates.put(i, constantState);
                    } else {
                        this.children[i] = drawables[i];
                    }
                }
            }
        } else {
            this.children = new Drawable[10];
            this.attachTrace = 0;
        }
        if (orig != null) {
            // Copies share orig's stateSets array. A fresh state gets one sized to its 10 initial
            // child slots.
            this.stateSets = orig.stateSets;
        } else {
            this.stateSets = new int[this.children.length][];
        }
        if (orig != null) {
            // The cache and id map are shared by reference with orig, so changes made through one
            // state show in the other.
            this.constantCache = orig.constantCache;
            this.sparseIdMap = orig.sparseIdMap;
            return;
        }
        this.constantCache = new LongSparseArray(0);
        this.sparseIdMap = new SparseArrayCompat(0);
    }

    @Override
    public final Drawable newDrawable() {
        return new StateDrawable(this, null);
    }

    @Override
    public final Drawable newDrawable(Resources resources) {
        return new StateDrawable(this, resources);
    }

    @Override
    public final int getChangingConfigurations() {
        return this.changingConfigs | this.childChangingConfigs;
    }

    /**
     * Appends a child and returns its index. When the arrays are full, both grow by 10: with 10
     * children in 10 slots, the new arrays hold 20 and the first 10 entries are copied over.
     */
    public final int addChild(Drawable drawable) {
        int index = this.attachTrace;
        if (index >= this.children.length) {
            int newSize = index + 10;
            Drawable[] drawables = new Drawable[newSize];
            System.arraycopy(this.children, 0, drawables, 0, index);
            this.children = drawables;
            int[][] sets = new int[newSize][];
            System.arraycopy(this.stateSets, 0, sets, 0, index);
            this.stateSets = sets;
        }
        // The child is mutated, hidden and attached to the owning drawable before it is stored.
        drawable.mutate();
        drawable.setVisible(false, true);
        drawable.setCallback(this.callback);
        this.children[index] = drawable;
        this.attachTrace++;
        this.childChangingConfigs |= drawable.getChangingConfigurations();
        // Any new child can change padding, opacity and size, so the cached values and their flags
        // are cleared here.
        this.hasOpacity = false;
        this.hasFullAlpha = false;
        this.padding = null;
        this.hasPadding = false;
        this.hasConstantSizes = false;
        this.hasCachedConfig = false;
        return index;
    }

    /**
     * Builds any pending children first, because the loop calls methods on every slot up to the
     * child count. The intrinsic maxima start at -1, so they stay -1 when no child reports a size.
     * The minimum maxima start at 0.
     */
    public final void computeConstants() {
        this.hasConstantSizes = true;
        createPendingChildren();
        int count = this.attachTrace;
        Drawable[] drawables = this.children;
        this.maxIntrinsicHeight = -1;
        this.maxIntrinsicWidth = -1;
        this.maxMinHeight = 0;
        this.maxMinWidth = 0;
        for (int i = 0; i < count; i++) {
            Drawable drawable = drawables[i];
            int intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > this.maxIntrinsicWidth) {
                this.maxIntrinsicWidth = intrinsicWidth;
            }
            int intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > this.maxIntrinsicHeight) {
                this.maxIntrinsicHeight = intrinsicHeight;
            }
            int minimumWidth = drawable.getMinimumWidth();
            if (minimumWidth > this.maxMinWidth) {
                this.maxMinWidth = minimumWidth;
            }
            int minimumHeight = drawable.getMinimumHeight();
            if (minimumHeight > this.maxMinHeight) {
                this.maxMinHeight = minimumHeight;
            }
        }
    }

    /**
     * Builds a drawable from each pending entry with this state's resources, mutates it, sets the
     * callback and stores it at its key. Then the whole map is dropped. On API 23 and later,
     * tintColor is passed as the layout direction.
     */
    public final void createPendingChildren() {
        SparseArray states = this.childrenStates;
        if (states != null) {
            int size = states.size();
            for (int i = 0; i < size; i++) {
                int keyAt = this.childrenStates.keyAt(i);
                Drawable.ConstantState constantState = (Drawable.ConstantState) this.childrenStates.valueAt(i);
                Drawable[] drawables = this.children;
                Drawable drawable = constantState.newDrawable(this.immediateHead);
                if (Build.VERSION.SDK_INT >= 23) {
                    drawable.setLayoutDirection(this.tintColor);
                }
                Drawable mutate = drawable.mutate();
                mutate.setCallback(this.callback);
                drawables[keyAt] = mutate;
            }
            this.childrenStates = null;
        }
    }

    /**
     * Returns true as soon as any child, or the pending state of a child not yet built, can apply
     * a theme.
     */
    @Override
    public final boolean canApplyTheme() {
        int count = this.attachTrace;
        Drawable[] drawables = this.children;
        for (int i = 0; i < count; i++) {
            Drawable drawable = drawables[i];
            if (drawable != null) {
                if (drawable.canApplyTheme()) {
                    return true;
                }
            } else {
                Drawable.ConstantState constantState = (Drawable.ConstantState) this.childrenStates.get(i);
                if (constantState != null && constantState.canApplyTheme()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first index, in insertion order, whose state set matches, or -1 when none does.
     * When several sets match, the earliest added wins.
     */
    public final int indexOfStateSet(int[] stateSet) {
        int[][] sets = this.stateSets;
        int count = this.attachTrace;
        for (int i = 0; i < count; i++) {
            if (StateSet.stateSetMatches(sets[i], stateSet)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the built child at index i. Otherwise it builds the child from its pending entry,
     * stores it, removes the entry and nulls the map once it is empty. Returns null when neither
     * exists.
     */
    public final Drawable getChild(int i) {
        Drawable drawable = this.children[i];
        if (drawable != null) {
            return drawable;
        }
        SparseArray states = this.childrenStates;
        if (states != null) {
            int indexOfKey = states.indexOfKey(i);
            if (indexOfKey >= 0) {
                Drawable drawable2 = ((Drawable.ConstantState) this.childrenStates.valueAt(indexOfKey)).newDrawable(this.immediateHead);
                if (Build.VERSION.SDK_INT >= 23) {
                    drawable2.setLayoutDirection(this.tintColor);
                }
                Drawable mutate = drawable2.mutate();
                mutate.setCallback(this.callback);
                this.children[i] = mutate;
                this.childrenStates.removeAt(indexOfKey);
                if (this.childrenStates.size() == 0) {
                    this.childrenStates = null;
                }
                return mutate;
            }
        }
        return null;
    }

    /**
     * Returns 0 for a negative index, for a key not in the map and for a stored value that is the
     * LogCmdHandler.COLLECTORS object. Any other value is cast to Integer.
     */
    public final int getChildId(int i) {
        if (i < 0) {
            return 0;
        }
        SparseArrayCompat map = this.sparseIdMap;
        Object value = 0;
        // SparseArrayCompat's arrays are not visible from Java: its own lookup does the search.
        int index = map.indexOfKey(i);
        if (index >= 0) {
            Object found = map.valueAt(index);
            if (found != LogCmdHandler.COLLECTORS) {
                value = found;
            }
        }
        return (Integer) value;
    }
}
