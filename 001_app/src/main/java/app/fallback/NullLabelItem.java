package app.fallback;

import app.item.LabelItem;

/**
 * {@link LabelItem} subclass whose {@link #getLabel()} always returns
 * {@code null}.
 */
public final class NullLabelItem extends LabelItem {
    /**
     * Callers of getLabel must handle null whenever they are given this item.
     */
    @Override
    public final String getLabel() {
        return null;
    }
}
